/*
 * Holds one page of active deliveries as Gson maps it: a list of delivery items, a hasMore marker,
 * the numbers limit, offset and count, and a list of links. Unlike the item model, both lists
 * start as null and are created on the first add call. Fluent methods and getter and setter pairs
 * set each field. equals, hashCode and toString all cover the same six fields.
 */
package ch.cern.trackandtrace.resources.swagger.qualiac.client.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.v3.oas.annotations.media.Schema;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * ActiveDeliveryResponseModelEntity
 */
public class ActiveDeliveryResponseModelEntity {
    /**
     * Starts as null, so getItems returns null until items is set or an item is added.
     */
    @SerializedName("items")
    private List<ActiveDeliveryModelEntity> items = null;

    /**
     * Kept as raw text; nothing here turns it into a boolean.
     */
    @SerializedName("hasMore")
    private String hasMore = null;

    /**
     * limit, offset and count are BigDecimal, so fractional or very large JSON numbers are kept
     * without rounding.
     */
    @SerializedName("limit")
    private BigDecimal limit = null;

    @SerializedName("offset")
    private BigDecimal offset = null;

    @SerializedName("count")
    private BigDecimal count = null;

    @SerializedName("links")
    private List<ActiveDeliveryLinkModelEntity> links = null;

    public ActiveDeliveryResponseModelEntity items(List<ActiveDeliveryModelEntity> items) {
        this.items = items;
        return this;
    }

    /**
     * Creates the list on the first call, so two calls on a new instance give a list of size 2
     * instead of a NullPointerException. An unmodifiable list set earlier makes add throw.
     */
    public ActiveDeliveryResponseModelEntity addItemsItem(ActiveDeliveryModelEntity itemsItem) {
        if (this.items == null) {
            this.items = new ArrayList<ActiveDeliveryModelEntity>();
        }
        this.items.add(itemsItem);
        return this;
    }

    @Schema(description = "")
    public List<ActiveDeliveryModelEntity> getItems() {
        return items;
    }

    public void setItems(List<ActiveDeliveryModelEntity> items) {
        this.items = items;
    }

    public ActiveDeliveryResponseModelEntity hasMore(String hasMore) {
        this.hasMore = hasMore;
        return this;
    }

    @Schema(description = "")
    public String getHasMore() {
        return hasMore;
    }

    public void setHasMore(String hasMore) {
        this.hasMore = hasMore;
    }

    public ActiveDeliveryResponseModelEntity limit(BigDecimal limit) {
        this.limit = limit;
        return this;
    }

    @Schema(description = "")
    public BigDecimal getLimit() {
        return limit;
    }

    public void setLimit(BigDecimal limit) {
        this.limit = limit;
    }

    public ActiveDeliveryResponseModelEntity offset(BigDecimal offset) {
        this.offset = offset;
        return this;
    }

    @Schema(description = "")
    public BigDecimal getOffset() {
        return offset;
    }

    public void setOffset(BigDecimal offset) {
        this.offset = offset;
    }

    public ActiveDeliveryResponseModelEntity count(BigDecimal count) {
        this.count = count;
        return this;
    }

    @Schema(description = "")
    public BigDecimal getCount() {
        return count;
    }

    public void setCount(BigDecimal count) {
        this.count = count;
    }

    /**
     * Stores the caller's list reference; addLinksItem then appends to that same list.
     */
    public ActiveDeliveryResponseModelEntity links(List<ActiveDeliveryLinkModelEntity> links) {
        this.links = links;
        return this;
    }

    public ActiveDeliveryResponseModelEntity addLinksItem(ActiveDeliveryLinkModelEntity linksItem) {
        if (this.links == null) {
            this.links = new ArrayList<ActiveDeliveryLinkModelEntity>();
        }
        this.links.add(linksItem);
        return this;
    }

    @Schema(description = "")
    public List<ActiveDeliveryLinkModelEntity> getLinks() {
        return links;
    }

    public void setLinks(List<ActiveDeliveryLinkModelEntity> links) {
        this.links = links;
    }


    /**
     * The BigDecimal fields compare with BigDecimal.equals, which counts scale, so pages with
     * limit 10 and limit 10.0 are not equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ActiveDeliveryResponseModelEntity activeDeliveryResponseModelEntity = (ActiveDeliveryResponseModelEntity) o;
        return Objects.equals(this.items, activeDeliveryResponseModelEntity.items) &&
                Objects.equals(this.hasMore, activeDeliveryResponseModelEntity.hasMore) &&
                Objects.equals(this.limit, activeDeliveryResponseModelEntity.limit) &&
                Objects.equals(this.offset, activeDeliveryResponseModelEntity.offset) &&
                Objects.equals(this.count, activeDeliveryResponseModelEntity.count) &&
                Objects.equals(this.links, activeDeliveryResponseModelEntity.links);
    }

    /**
     * BigDecimal hashCode also depends on scale, which keeps it in line with equals for 10 versus
     * 10.0.
     */
    @Override
    public int hashCode() {
        return Objects.hash(items, hasMore, limit, offset, count, links);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("class ActiveDeliveryResponseModelEntity {\n");

        sb.append("    items: ").append(toIndentedString(items)).append("\n");
        sb.append("    hasMore: ").append(toIndentedString(hasMore)).append("\n");
        sb.append("    limit: ").append(toIndentedString(limit)).append("\n");
        sb.append("    offset: ").append(toIndentedString(offset)).append("\n");
        sb.append("    count: ").append(toIndentedString(count)).append("\n");
        sb.append("    links: ").append(toIndentedString(links)).append("\n");
        sb.append("}");
        return sb.toString();
    }

    /**
     * Convert the given object to string with each line indented by 4 spaces
     * (except the first line).
     */
    private String toIndentedString(Object o) {
        // Unset lists print as "items: null" or "links: null", which tells them apart from an
        // empty list printed as "[]".
        if (o == null) {
            return "null";
        }
        return o.toString().replace("\n", "\n    ");
    }

}
