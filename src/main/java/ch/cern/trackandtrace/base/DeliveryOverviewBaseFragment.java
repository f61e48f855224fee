/*
 * Shows deliveries in an expandable list where each delivery is one group, whose header row has
 * the id, address and status, and one child row, which has the order number, parcels and signature
 * indicator. Taps on the header columns change the sort column or direction in
 * DeliverySortService. onSortOptionChanged then refreshes the arrow icons, re-sorts the deliveries
 * field and notifies the adapter. Tapping a child row stores that delivery's id in the activity's
 * delivery state and navigates to the details screen. View references are filled in onViewCreated,
 * so the helper methods must not run before it. onPause unregisters the fragment as barcode
 * listener.
 */
package ch.cern.trackandtrace.base;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ch.cern.trackandtrace.R;
import ch.cern.trackandtrace.business.Delivery;
import ch.cern.trackandtrace.business.DeliverySortService;
import ch.cern.trackandtrace.utils.UIHelper;

import com.google.android.material.textview.MaterialTextView;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Vector;

/**
 * Base fragment which shows a list of deliveries. The deliveries can be sorted by clicking on the header columns and
 * tapping a delivery opens the delivery details screen.<br><br>
 *
 * Derived classes implement onDeliveryBarcodeScanned() of the DeliveryBarcodeListener.
 */
public abstract class DeliveryOverviewBaseFragment extends DeliveryBaseFragment implements DeliveryBaseActivity.DeliveryBarcodeListener {
    
    private static final String TAG = "CTT_" + DeliveryOverviewBaseFragment.class.getSimpleName();
    
    // view elements
    private              WeakReference<ExpandableListView> deliveryListView;
    /**
     * Like deliveryListView, these weak references are assigned only in onViewCreated and are
     * dereferenced directly by setBusyIndicator and updateSortingIcon, so those helpers depend on
     * onViewCreated having run first.
     */
    private WeakReference<ProgressBar>        busyIndicator;
    private WeakReference<View>               horizontalSeparator;
    private WeakReference<ImageView>          deliveryIdSortingIcon;
    private WeakReference<ImageView>          addressSortingIcon;
    private WeakReference<ImageView>          statusSortingIcon;
    
    // business services
    protected DeliverySortService deliverySorter;
    
    
    
    
    // --------------------------------------------------------------------------------------------------------------
    // View logic
    // --------------------------------------------------------------------------------------------------------------
    
    /**
     * Adapter used for deliveries expandable list.
     */
    protected List<Delivery> deliveries = new Vector<>();
    /**
     * Every adapter method reads the deliveries field at call time, so when sortDeliveries or a
     * subclass assigns a new list, the adapter picks it up after notifyDataSetChanged.
     */
    protected final BaseExpandableListAdapter deliveryExpandableAdapter = new BaseExpandableListAdapter() {
        
        @Override
        public int getGroupCount() {
            return deliveries.size();
        }
        
        @Override
        public int getChildrenCount(int groupPosition) {
            // Each delivery has exactly one child row, which repeats the same Delivery object with
            // its details; a null entry yields no child row.
            return deliveries.get(groupPosition) != null ? 1 : 0;
        }
        
        @Override
        public DeliveryOverviewHeaderColumn getGroup(int groupPosition) {
            final Delivery delivery = deliveries.get(groupPosition);
            // A fresh header holder is built on every call from the delivery at that position, so
            // nothing is cached between refreshes.
            return new DeliveryOverviewHeaderColumn(delivery.getDeliveryId(), delivery.getDestination(), delivery.getDeliveryStatusName());
        }
        
        @Override
        public Delivery getChild(int groupPosition, int childPosition) {
            return deliveries.get(groupPosition);
        }
        
        @Override
        public long getGroupId(int groupPosition) {
            // The group id is the position itself; because hasStableIds returns false, the list
            // does not rely on these ids staying tied to a delivery after re-sorting.
            return groupPosition;
        }
        
        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Child id is derived from both positions, for example group 3, child 0 gives 3 *
            // 100000 + 0 = 300000; with one child per group, childPosition is always 0 here.
            return groupPosition * 100000 + childPosition;
        }
        
        @Override
        public boolean hasStableIds() {
            return false;
        }
        
        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            
            // Recycled rows are reused as they are, and a new row is inflated only when the list
            // has none to offer; all fields are rewritten below, so stale content from a reused
            // row is overwritten.
            if (convertView == null)
                convertView = LayoutInflater.from(requireContext()).inflate(R.layout.listgroup_delivery_group_item, parent, false);
            
            // Force expand each time group view is requested.
            ((ExpandableListView) parent).expandGroup(groupPosition, false);
            
            final DeliveryOverviewHeaderColumn header = getGroup(groupPosition);
            ((MaterialTextView)convertView.findViewById(R.id.expandable_delivery_id)).setText(header.getDeliveryId());
            ((MaterialTextView)convertView.findViewById(R.id.expandable_delivery_address)).setText(header.getAddress());
            // UIHelper chooses both the displayed text and its colour from the delivery status
            // name.
            UIHelper.setupTextViewTextColorAndTextAccordingToDeliveryStatus(((MaterialTextView)convertView.findViewById(R.id.expandable_delivery_status)), header.getStatus(), requireContext());
            return convertView;
        }
        
        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            
            // As with group rows, a child row is inflated only when no recycled view is given.
            if (convertView == null)
                convertView = LayoutInflater.from(requireContext()).inflate(R.layout.listgroup_delivery_child_item, parent, false);
            
            final Delivery delivery = getChild(groupPosition, childPosition);
            final MaterialTextView orderNumberTxt    = convertView.findViewById(R.id.delivery_child_orderid);
            final MaterialTextView parcelListTxt    = convertView.findViewById(R.id.delivery_child_parcelList);
            // The overview passes a real signature indicator view to UIHelper, so the
            // mandatory-signature marker can be shown per delivery.
            final ImageView signatureMandatoryIndicator = convertView.findViewById(R.id.overview_signature_mandatory_indicator);
            
            // populate
            UIHelper.setupDeliveryDetails(getPreferenceManager(), delivery, signatureMandatoryIndicator, orderNumberTxt, parcelListTxt, requireContext());
            
            // implement click behaviour
            convertView.setOnClickListener(v -> {
                //store active delivery and switch to details screen with tap
                requireDeliveryBaseActivity().getDeliveryState().setDeliveryIdForDeliveryDetails(delivery.getDeliveryId());
                // The click listener captures the delivery bound in this call; a recycled row gets
                // a new listener on each bind, so the tap always opens the delivery it currently
                // shows.
                requireDeliveryBaseActivity().navigateToDeliveryDetailsScreen();
            });
            
            return convertView;
        }
        
        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Child rows are not list-selectable; taps are handled by the row view's own click
            // listener set above.
            return false;
        }
    };
    
    /**
     * Sub class representing the three header columns for the delivery overview view.
     * We use it as a convenience class to pass the data to the adapter methods
     */
    static class DeliveryOverviewHeaderColumn {
        
        /**
         * Immutable holder for one group header; its private constructor and getters are still
         * reachable from the enclosing fragment and adapter because it is a nested class.
         */
        private String deliveryId;
        private String address;
        private String status;
        
        private DeliveryOverviewHeaderColumn(String deliveryId, String address, String status) {
            this.deliveryId = deliveryId;
            this.address = address;
            this.status = status;
        }
        
        private String getDeliveryId() {
            return this.deliveryId;
        }
        
        private String getAddress() {
            return this.address;
        }
        
        private String getStatus() {
            return this.status;
        }
        
    }
    
    
    
    
    
    
    // --------------------------------------------------------------------------------------------------------------
    // Implementation of fragment lifecycle methods
    // --------------------------------------------------------------------------------------------------------------
    
    @Override
    public void onCreate(@Nullable Bundle bundle) {
        
        super.onCreate(bundle);
        Log.i(TAG, ".onCreate()");
        
        // The sorter must exist before onViewCreated, which reads its column and direction in
        // updateSortingIcon and uses it in the column click handlers.
        this.deliverySorter = new DeliverySortService();
    }
    
    
    
    
    @Override
    public void onViewCreated(@NonNull View fragmentView, @Nullable Bundle savedInstanceState) {
        
        Log.i(TAG, ".onViewCreated()");
        super.onViewCreated(fragmentView, savedInstanceState);
        
        // view items for list
        this.deliveryListView  = new WeakReference<>(fragmentView.findViewById(R.id.delivery_list));
        // The adapter is attached immediately, so the list shows whatever the deliveries field
        // holds, initially an empty Vector.
        this.deliveryListView.get().setAdapter(deliveryExpandableAdapter);
        this.horizontalSeparator = new WeakReference<>(fragmentView.findViewById(R.id.hline_separator));
        this.deliveryIdSortingIcon = new WeakReference<>(fragmentView.findViewById(R.id.delivery_overview_deliveryid_sorting));
        this.addressSortingIcon = new WeakReference<>(fragmentView.findViewById(R.id.delivery_overview_address_sorting));
        this.statusSortingIcon = new WeakReference<>(fragmentView.findViewById(R.id.delivery_overview_status_sorting));
        
        this.busyIndicator     = new WeakReference<>(fragmentView.findViewById(R.id.base_delivery_overview_busy_indicator));
        
        // header column clicks, deliver appropriate event related data to the sorter for processing and let it process results
        fragmentView.findViewById(R.id.delivery_overview_deliveryid_column).setOnClickListener(v -> {
            // Each header click either selects that column or, if it is already the sort column,
            // flips the direction, then re-sorts and refreshes through onSortOptionChanged.
            deliverySorter.setOrFlipDeliverySortColumn();
            onSortOptionChanged();
        });
        fragmentView.findViewById(R.id.delivery_overview_address_column).setOnClickListener(v -> {
            deliverySorter.setOrFlipAddressSortColumn();
            onSortOptionChanged();
        });
        fragmentView.findViewById(R.id.delivery_overview_status_column).setOnClickListener(v -> {
            deliverySorter.setOrFlipStatusSortColumn();
            onSortOptionChanged();
        });
        
        // The arrows are drawn once from the sorter's initial state before any click happens.
        this.updateSortingIcon();
        
        // The list and separator start visible and the spinner hidden.
        setBusyIndicator(false);
    }
    
    
    
    
    @Override
    public void onStart() {
        super.onStart();
        Log.i(TAG, ".onStart()");
    }
    
    
    
    
    @Override
    public void onPause() {
        Log.i(TAG, ".onPause()");
        // focus is lost, unregister barcode listener
        requireDeliveryBaseActivity().unregisterParcelBarcodeListener(this);
        super.onPause();
    }
    
    
    
    
    
    
    
    // --------------------------------------------------------------------------------------------------------------
    // Implementation of abstract base class methods
    // --------------------------------------------------------------------------------------------------------------
    
    @Override
    public abstract void onDeliveryBarcodeScanned(String barcode);
    
    
    
    
    
    // --------------------------------------------------------------------------------------------------------------
    // Helper methods
    // --------------------------------------------------------------------------------------------------------------
    
    /**
     * Shows or hides the spinner and hide / show element in fragments layout.
     */
    protected void setBusyIndicator(boolean busy) {
        
        // The action bar custom views are hidden while busy; this call runs before the isAdded
        // check, so it happens even when the fragment is detached.
        changeVisibilityOfCustomView(!busy);
        
        // The view swap is skipped when the fragment is not attached to an activity.
        if (!isAdded())
            return;
        
        // While busy, the spinner replaces both the list and the separator line; the else branch
        // restores the reverse.
        if (busy) {
            this.busyIndicator.get().setVisibility(View.VISIBLE);
            this.deliveryListView.get().setVisibility(View.GONE);
            this.horizontalSeparator.get().setVisibility(View.GONE);
        } else {
            this.deliveryListView.get().setVisibility(View.VISIBLE);
            this.horizontalSeparator.get().setVisibility(View.VISIBLE);
            this.busyIndicator.get().setVisibility(View.GONE);
        }
    }
    
    
    
    
    /**
     * Sort deliveries based on the current sorting column and direction.
     */
    protected void sortDeliveries() {
        // The field is replaced by the sorter's result rather than sorted in place; callers still
        // need notifyDataSetChanged for the list to redraw.
        this.deliveries = this.deliverySorter.sortDeliveries(this.deliveries);
    }
    
    
    
    
    
    /**
     * Whenever a sorting option is changed (column or flip on sorting order), this method should be called to handle
     * the changes in the UI (icons) and in the way the deliveries list is updated subsequently.
     */
    private void onSortOptionChanged() {
        // The order is icons first, then sorting, then the adapter refresh, so the list redraws
        // from the already sorted field.
        this.updateSortingIcon();
        this.sortDeliveries();
        // Finally update the expandable list
        deliveryExpandableAdapter.notifyDataSetChanged();
    }
    
    
    
    
    /**
     * This method ensures that we show the right sorting direction symbol as per current sorting settings
     *
     */
    private void updateSortingIcon()  {
        // The drawable stays null when the direction is neither ASC nor DESC, which clears the
        // arrow images.
        Drawable sortingDrawable = null;
        DeliverySortService.SortingColumnNames sortingColumn = this.deliverySorter.getSortingColumn();
        DeliverySortService.SortingDirection sortingOrder = this.deliverySorter.getSortingOrder();
        // Only one sorting column has the arrow either visible or invisible
        int deliveryIdColumnSortingIconVisibility = 0;
        int addressColumnSortingIconVisibility = 0;
        int statusColumnSortingIconVisibility = 0;
        // For any known column, exactly one of the three icons is VISIBLE; INVISIBLE rather than
        // GONE keeps the header columns at their width.
        switch (sortingColumn) {
            case DELIVERY_ID:
                // showing the delivery id icon we hide the other two
                deliveryIdColumnSortingIconVisibility = View.VISIBLE;
                addressColumnSortingIconVisibility = View.INVISIBLE;
                statusColumnSortingIconVisibility = View.INVISIBLE;
                break;
            case ADDRESS:
                // other way around logic
                deliveryIdColumnSortingIconVisibility = View.INVISIBLE;
                addressColumnSortingIconVisibility = View.VISIBLE;
                statusColumnSortingIconVisibility = View.INVISIBLE;
                break;
            case STATUS:
                // other way around logic
                deliveryIdColumnSortingIconVisibility = View.INVISIBLE;
                addressColumnSortingIconVisibility = View.INVISIBLE;
                statusColumnSortingIconVisibility = View.VISIBLE;
                break;
            default:
                // no known sorting column, hide all icons
                deliveryIdColumnSortingIconVisibility = View.INVISIBLE;
                addressColumnSortingIconVisibility = View.INVISIBLE;
                statusColumnSortingIconVisibility = View.INVISIBLE;
                break;
        }
        // Ascending shows an up chevron and descending a down chevron.
        if (DeliverySortService.SortingDirection.ASC == sortingOrder) {
            sortingDrawable = requireActivity().getDrawable(R.drawable.ic_chevron_up_outline);
        }
        else if (DeliverySortService.SortingDirection.DESC == sortingOrder) {
            sortingDrawable = requireActivity().getDrawable(R.drawable.ic_chevron_down_outline);
        }
        // Assign + show the one matching resource icon which is sorted by
        this.deliveryIdSortingIcon.get().setImageDrawable(sortingDrawable);
        this.deliveryIdSortingIcon.get().setVisibility(deliveryIdColumnSortingIconVisibility);
        this.addressSortingIcon.get().setImageDrawable(sortingDrawable);
        this.addressSortingIcon.get().setVisibility(addressColumnSortingIconVisibility);
        this.statusSortingIcon.get().setImageDrawable(sortingDrawable);
        this.statusSortingIcon.get().setVisibility(statusColumnSortingIconVisibility);
    }
    
    
    
}
