/*
 * Narrows a list of deliveries for display. filterDeliveryList keeps a delivery only when its
 * status fits the current view and, if a filter expression is set, when one of six text fields
 * contains that expression, ignoring case. The expression and the view flag are kept as fields, so
 * set them before calling filterDeliveryList. Each call reads their current values and returns a
 * new list, leaving the input list untouched.
 */
package ch.cern.trackandtrace.business;

import ch.cern.trackandtrace.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class DeliveryFilterService {

    /**
     * Null until setFilterExpression is called; filterList compares it against the fields only
     * after StringUtils.isEmpty reports it non-empty.
     */
    private String filterExpression;
    /**
     * Selects the view: true keeps only FAILED or DELIVERED deliveries, false keeps every other
     * status (OPEN, RECEIVED).
     */
    private boolean showFailedCompleted;

    public List<Delivery> filterDeliveryList(List<Delivery> deliveryList){
        // Copies into a new collection, so the caller's list is never changed by filtering.
        Vector<Delivery> deliveries = new Vector<>(deliveryList);
        return this.filterList(filterExpression, deliveries);
    }

    public void setFilterExpression(String filterExpr) {
        filterExpression = filterExpr;
    }

    public boolean isShowFailedCompleted() {
        return showFailedCompleted;
    }

    public void setShowFailedCompleted(boolean showFailedCompleted) {
        this.showFailedCompleted = showFailedCompleted;
    }

    private List<Delivery> filterList(String filterExpression, List<Delivery> deliveries) {
        List<Delivery> filteredDeliveries = new ArrayList<>();
        for(Delivery delivery : deliveries){
            boolean isDelCompletedOrFailed = delivery.isStatusFailed() || delivery.isStatusDelivered();

            // The two clauses exclude each other: a delivery passes only when its
            // completed-or-failed state equals showFailedCompleted, so a DELIVERED delivery is
            // dropped while the flag is false.
            if((!showFailedCompleted && isDelCompletedOrFailed) || (showFailedCompleted && !isDelCompletedOrFailed)){
                //skip: the status doesn't belong to the current view
            }else if(StringUtils.isEmpty(filterExpression)){
                filteredDeliveries.add(delivery);
            }else if(orderNumberMatches(filterExpression, delivery)){
               filteredDeliveries.add(delivery);
            }else if(deliveryIdMatches(filterExpression, delivery)){
                filteredDeliveries.add(delivery);
            }else if(receiverMatches(filterExpression, delivery)){
               filteredDeliveries.add(delivery);
            }else if(destinationMatches(filterExpression, delivery)){
               filteredDeliveries.add(delivery);
            }else if(phoneMatches(filterExpression, delivery)){
               filteredDeliveries.add(delivery);
            }else if(codeMatches(filterExpression, delivery)){
               filteredDeliveries.add(delivery);
            }
        }
        return filteredDeliveries;
    }

    /**
     * Tests for a substring ignoring case by upper-casing both sides, e.g. filter "ab" matches
     * order number "XAB-12". An empty order number never matches. The other five helpers apply the
     * same rule to their own field.
     */
    private boolean orderNumberMatches(String filterExpression, Delivery delivery) {
        boolean orderNumberMatches = false;
        if(StringUtils.isEmpty(delivery.getOrderNumber())){
            orderNumberMatches = false;
        }else {
            orderNumberMatches = delivery.getOrderNumber().toUpperCase().contains(filterExpression.toUpperCase());
        }
        return orderNumberMatches;
    }

    private boolean deliveryIdMatches(String filterExpression, Delivery delivery) {
        boolean deliveryIdMatches = false;
        if(StringUtils.isEmpty(delivery.getDeliveryId())){
            deliveryIdMatches = false;
        }else {
            deliveryIdMatches = delivery.getDeliveryId().toUpperCase().contains(filterExpression.toUpperCase());
        }
        return deliveryIdMatches;
    }

    private boolean receiverMatches(String filterExpression, Delivery delivery) {
        boolean receiverMatches = false;
        if(StringUtils.isEmpty(delivery.getReceiverName())){
            receiverMatches = false;
        }else {
            receiverMatches = delivery.getReceiverName().toUpperCase().contains(filterExpression.toUpperCase());

        }
        return receiverMatches;
    }

    private boolean destinationMatches(String filterExpression, Delivery delivery) {
        boolean destinationMatches = false;
        if(StringUtils.isEmpty(delivery.getDestination())){
            destinationMatches = false;
        }else {
            destinationMatches = delivery.getDestination().toUpperCase().contains(filterExpression.toUpperCase());

        }
        return destinationMatches;
    }

    private boolean phoneMatches(String filterExpression, Delivery delivery) {
        boolean phoneMatches = false;
        if (StringUtils.isEmpty(delivery.getReceiverPhone())) {
            phoneMatches = false;
        } else {
            phoneMatches = delivery.getReceiverPhone().toUpperCase().contains(filterExpression.toUpperCase());
        }
        return phoneMatches;
    }

    private boolean codeMatches(String filterExpression, Delivery delivery) {
        boolean codeMatches = false;
        if(StringUtils.isEmpty(delivery.getCode())) {
            codeMatches = false;
        }else {
            codeMatches = delivery.getCode().toUpperCase().contains(filterExpression.toUpperCase());
        }
        return codeMatches;
    }
}
