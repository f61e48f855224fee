package ch.cern.trackandtrace.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import ch.cern.trackandtrace.R;
import ch.cern.trackandtrace.business.Delivery;
import ch.cern.trackandtrace.business.Parcel;
import ch.cern.trackandtrace.resources.persistence.PreferenceManager;
import ch.cern.trackandtrace.resources.swagger.qualiac.client.model.QualiacStatusEntity;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textview.MaterialTextView;

import java.util.Vector;

public class UIHelper {
    private UIHelper() {
    }

    /**
     * Change the text and color of the TextView kept as parameter, according to the parcel delivery status
     */
    public static void setupTextViewTextColorAndTextAccordingToDeliveryStatus(final TextView statusTextView,
                                                                              final String status,
                                                                              final Context context) {
        // A null status throws on the switch. Statuses that are not listed leave the view's text
        // and colour unchanged.
        switch (status) {
            case "OPEN":
            case "LOADED":
                statusTextView.setTextColor(context.getColor(R.color.parcelNotDelivered));
                statusTextView.setText(context.getString(R.string.deliveryOverviewParcelStatusForOpenAndLoaded));
                break;
            case "FAILED":
                statusTextView.setTextColor(context.getColor(R.color.deliveryFailedStatus));
                statusTextView.setText(context.getString(R.string.deliveryOverviewParcelStatusForFailed));
                break;
            case "RECEIVED":
            case "DELIVERED":
                statusTextView.setTextColor(context.getColor(R.color.parcelDelivered));
                statusTextView.setText(context.getString(R.string.deliveryOverviewParcelStatusForDelivered));
                break;
        }
    }

    public static void setupSpannableStringTextColorAccordingToDeliveryStatus(final SpannableString spannableStatus,
                                                                              final QualiacStatusEntity deliveryStatus,
                                                                              final Context context) {
        // Black is kept for any status not listed.
        int statusColor = Color.BLACK;
        switch (deliveryStatus) {
            case OPEN:
            case LOADED:
                statusColor = context.getColor(R.color.parcelNotDelivered);
                break;
            case FAIL:
                statusColor = context.getColor(R.color.deliveryFailedStatus);
                break;
            case RECEIVED:
            case DELIVERED:
                statusColor = context.getColor(R.color.parcelDelivered);
                break;
        }
        // The colour covers the whole span, including any trailing newline.
        spannableStatus.setSpan(new ForegroundColorSpan(statusColor), 0, spannableStatus.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * Update and display delivery details of the given delivery
     */
    public static void setupDeliveryDetails(final PreferenceManager pm, final Delivery delivery,
                                            final ImageView signatureImageView,
                                            final MaterialTextView deliveryOrderNumberTextView,
                                            final MaterialTextView deliveryParcelsTextView,
                                            final Context context) {
        deliveryOrderNumberTextView.setText(delivery.getOrderNumber());

        // Only the signature icon depends on this flag, and the icon view may be absent.
        final boolean isFlagToSign = delivery.getFlagToSign();
        if (signatureImageView != null) {
            signatureImageView.setVisibility(isFlagToSign ? View.VISIBLE : View.GONE);
        }

        SpannableStringBuilder parcelsBarcodes = new SpannableStringBuilder();
        // Copied into an indexed list so the last parcel can be detected by its position.
        Vector<Parcel> parcels = new Vector<>(delivery.getParcels());

        int numberOfParcels = parcels.size();

        for (int index = 0; index < numberOfParcels; index++) {
            Parcel parcel = parcels.get(index);
            String barcode = parcel.getBarcode();

            // Every barcode except the last ends with a newline. For example, parcels A, B, C give
            // "A\nB\nC".
            SpannableString spannableBarcode = new SpannableString(barcode + ((index < numberOfParcels-1) ? "\n" : ""));

            // Delivered takes precedence over failed. A parcel that is neither is shown as open.
            QualiacStatusEntity parcelStatus = QualiacStatusEntity.OPEN; // default value

            if (parcel.getIsDelivered()) {
                parcelStatus = QualiacStatusEntity.DELIVERED;
            }
            else if (parcel.getIsFailed()) {
                parcelStatus = QualiacStatusEntity.FAIL;
            }

            setupSpannableStringTextColorAccordingToDeliveryStatus(spannableBarcode, parcelStatus, context);

            parcelsBarcodes = parcelsBarcodes.append(spannableBarcode);
        }

        deliveryParcelsTextView.setText(parcelsBarcodes);
    }

    /***
     * Creates a dialog window with a given message and title and basic "OK" button
     * @param context - context of current activity
     * @param titleId - id of title string
     * @param messageId - id of message string
     * @return - returns the resulting dialog object
     */
    public static AlertDialog createAlertDialog(final Context context, final int titleId, final int messageId) {
        MaterialAlertDialogBuilder messageBoxBuilder = new MaterialAlertDialogBuilder(context)
                .setMessage(messageId)
                .setTitle(titleId)
                .setNeutralButton(R.string.alertDialogOkButton, (dialog, which) -> {
                    dialog.dismiss();
                });

        return messageBoxBuilder.create();
    }

    /***
     * Creates a dialog window with a given message and title and basic "OK" button
     * @param context - context of current activity
     * @param titleId - id of title string
     * @param messageId - id of message string
     * @param onClickListener - used to handle click event of dialog ok button
     * @return - returns the resulting dialog object
     */
    public static AlertDialog createAlertDialog(final Context context, final int titleId, final int messageId, final DialogInterface.OnClickListener onClickListener) {
        MaterialAlertDialogBuilder messageBoxBuilder = new MaterialAlertDialogBuilder(context)
                .setMessage(messageId)
                .setTitle(titleId)
                .setNeutralButton(R.string.alertDialogOkButton, onClickListener);
        return messageBoxBuilder.create();
    }

    /***
     * Creates a dialog window with a given message and title and basic "OK" button
     * @param context - context of current activity
     * @param title - title string
     * @param message - message string
     * @return - returns the resulting dialog object
     */
    public static AlertDialog createAlertDialog(final Context context, final String title, final String message) {
        MaterialAlertDialogBuilder messageBoxBuilder = new MaterialAlertDialogBuilder(context)
                .setMessage(message)
                .setTitle(title)
                .setNeutralButton(R.string.alertDialogOkButton, (dialog, which) -> {
                    dialog.dismiss();
                });

        return messageBoxBuilder.create();
    }
}
