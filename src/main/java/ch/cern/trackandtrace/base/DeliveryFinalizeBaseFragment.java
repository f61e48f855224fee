/*
 * Drives the last step of a delivery, where the driver records proof that parcels were handed
 * over, or marks the selected deliveries as failed. Badge and door barcodes come in from the host
 * activity's scanner callback. Area and damage photos come back from the camera through
 * onActivityResult. A signature is drawn in a finger-paint pane. Every captured value is stored in
 * the activity-owned DeliveryBaseState, so it survives the view being rebuilt, and the
 * mandatory-field indicators and isDataValid both read from it. Submission marks scanned parcels
 * in deliveryStorage, runs a background task, then unmarks them and, on success, resets the state
 * and queues the captured files for cleanup.
 */
package ch.cern.trackandtrace.base;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.FileProvider;

import ch.cern.trackandtrace.R;
import ch.cern.trackandtrace.business.Delivery;
import ch.cern.trackandtrace.business.Parcel;
import ch.cern.trackandtrace.utils.CleanUpLocalFileStorageTask;
import ch.cern.trackandtrace.utils.DeliveredDeliveryTask;
import ch.cern.trackandtrace.utils.ErrorTracker;
import ch.cern.trackandtrace.utils.FailedDeliveryTask;
import ch.cern.trackandtrace.utils.StringUtils;
import ch.cern.trackandtrace.utils.UIHelper;

import com.google.android.flexbox.FlexboxLayout;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textview.MaterialTextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * DeliveryFinalizeBaseFragment: Manage finalization of marking delivery as completed / failed
 *
 */
public abstract class DeliveryFinalizeBaseFragment extends DeliveryBaseFragment implements DeliveryBaseActivity.DeliveryBarcodeListener
{
    /**
     * Log tag, which evaluates to "CTT_DeliveryFinalizeBaseFragment"; the background compression
     * task refers to it through the class name because it runs inside an anonymous inner class.
     */
    static final String TAG = "CTT_" + DeliveryFinalizeBaseFragment.class.getSimpleName();

    /**
     * Request codes for the camera intent; onActivityResult compares against them to decide
     * whether a returned photo belongs to the open-area list or the damage list, so the two values
     * must stay distinct.
     */
    private static final int REQUEST_IMAGE_CAPTURE_AREA = 0x3F;
    private static final int REQUEST_IMAGE_CAPTURE_DAMAGE = 0x40;

    /**
     * Edge length used both for the scaled thumbnail bitmap and for the thumbnail ImageView's
     * layout size, so a thumbnail is always a 125 by 125 square.
     */
    private static final int THUMBNAIL_SIZE_PX = 125;
    private static final int THUMBNAIL_PADDING_PX = 5;

    /**
     * Both sides of a stored photo are scaled to this value before JPEG re-encoding, whatever the
     * photo's own aspect ratio.
     */
    private static final int IMAGE_MAX_SIZE = 1024; // In pixels
    private static final int IMAGE_COMPRESSION_QUALITY_FACTOR_0_TO_100 = 80;

    /**
     * Records whether the busy overlay is currently showing; only setBusyIndicator writes it.
     */
    private boolean busy;

    /**
     * Chosen when the badge or door scan icon is tapped, and read when the scanner delivers a
     * barcode to route it to the right state field; it stays null until one of the icons is
     * tapped.
     */
    private FinalizingBarcodeScanningMode scanningMode;

    private ImageView captureBadgeIcon;
    private ImageView captureDoorIcon;
    private MaterialTextView scannedBadgeBarcodeTextView;
    private MaterialTextView scannedDoorBarcodeTextView;

    private ScrollView scrollView;

    private ConstraintLayout fingerPaintLayout;
    private View fingerPaintPlaceHolderView;
    /**
     * Created in code and swapped in for fingerPaintPlaceHolderView at runtime, so it is not found
     * through findViewById.
     */
    private FingerPaintingCustomView fingerPaintView;

    private ImageView signatureIcon;
    private ImageView signatureThumbnail;
    private MaterialButton acceptSignatureButton;
    private MaterialButton clearSignatureButton;

    private ImageView openAreaMandatoryIndicator;
    private ImageView doorBarcodeMandatoryIndicator;

    private ImageView captureAreaIcon;
    private ImageView captureDamageIcon;
    private TextInputEditText areaTextEdit;
    private TextInputEditText damageTextEdit;

    private LinearLayout busyIndicatorLayout;
    private TextView busyIndicatorMessage;

    private ImageView badgeMandatoryIndicator;
    private ImageView signatureMandatoryIndicator;
    private ImageView damageCommentMandatoryIndicator;

    private FlexboxLayout damageThumbnailLayout;
    private FlexboxLayout openAreaThumbnailLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, ".onCreate()");
    }

    /**
     * Registers this fragment as the barcode listener before inflating; onResume registers again
     * and onPause unregisters, so the activity must tolerate a listener being registered twice.
     */
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        Log.i(TAG, ".onCreateView()");
        // Set up listener to listen to delivery scan io results
        requireDeliveryBaseActivity().registerParcelBarcodeListener(this);

        // Find correct xml layout file
        return inflater.inflate(R.layout.fragment_delivery_finalize, container, false);
    }

    /**
     * The order matters: setupUI binds every view field that the later steps use, restore then
     * fills those views from the saved delivery state, the finger-paint pane is swapped in, the
     * indicators are computed from the restored state, and finally the busy overlay is hidden.
     */
    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState)
    {
        Log.i(TAG, ".onViewCreated()");
        super.onViewCreated(view, savedInstanceState);
        setupUI(view);
        restoreUIStateFromDeliveryState(requireDeliveryBaseActivity().getDeliveryState());
        setupFingerPaintUI();
        setupMandatoryIndicator();
        setBusyIndicator(false, null);
    }

    @Override
    public void onResume() {
        Log.i(TAG, ".onResume()");
        // Set up listener to listen to delivery scan io results
        requireDeliveryBaseActivity().registerParcelBarcodeListener(this);
        setScannerBusy(true);

        super.onResume();
    }

    @Override
    public void onPause() {
        Log.i(TAG, ".onPause()");
        requireDeliveryBaseActivity().unregisterParcelBarcodeListener(this);
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.i(TAG, ".onStart()");
    }

    /**
     * Saves the comment texts into the activity-held delivery state rather than into the Bundle;
     * restoreUIStateFromDeliveryState puts them back into the edit fields when the view is created
     * again.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        Log.i(TAG, ".onSaveInstanceState()");
        getDeliveryState().setDamageComment(damageTextEdit.getText().toString());
        getDeliveryState().setAreaComment(areaTextEdit.getText().toString());
    }

    /**
     * Ignores empty barcodes and callbacks that arrive after the fragment is detached. When
     * scanningMode is null, neither branch stores anything, yet the indicators are still
     * refreshed.
     */
    @Override
    public void onDeliveryBarcodeScanned(String barcode) {

        Log.i(TAG, ".onDeliveryBarcodeScanned() scanningMode: " + scanningMode);
        if (!StringUtils.isEmpty(barcode) && isAdded()) {
            if (scanningMode == FinalizingBarcodeScanningMode.BADGE) {
                getDeliveryState().setScannedBadgeBarcode(barcode);
                requireDeliveryBaseActivity().onFinishFinalizeDeliveryScan();
                setScannedBadgeResult(barcode);
            } else if (scanningMode == FinalizingBarcodeScanningMode.DOOR) {
                getDeliveryState().setScannedDoorBarcode(barcode);
                requireDeliveryBaseActivity().onFinishFinalizeDeliveryScan();
                setScannedDoorResult(barcode);
            }

            // A badge barcode can satisfy both the signature rule and the location rule, so every
            // indicator is recomputed after a scan.
            setupMandatoryIndicator();
        }

    }


    /**
     * The camera wrote the photo into the file created by dispatchTakePictureIntent, and its path
     * is read back from the delivery state, not from the returned Intent. Results with other
     * request codes, or without RESULT_OK, fall through untouched.
     */
    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent data)
    {
        Log.i(TAG, String.format(".onActivityResult() called, requestCode: %s, resultCode: %s", requestCode, resultCode));

        super.onActivityResult( requestCode, resultCode, data );

        if ( ( REQUEST_IMAGE_CAPTURE_AREA == requestCode || REQUEST_IMAGE_CAPTURE_DAMAGE == requestCode) && resultCode == Activity.RESULT_OK)
        {
            String path = getDeliveryState().getPathToRequestedPhotoFile();
            if (StringUtils.isEmpty(path)) {
                new ErrorTracker(getPreferenceManager()).trackCameraFileNoLongerExists(".onActivityResult() path is null or empty, abort", path);
            } else {
                File f = new File(path);
                // The file might be missing or unreadable by the time the camera returns; the case
                // is only reported to ErrorTracker and no thumbnail is added.
                if (!f.exists() || !f.canRead()) {
                    new ErrorTracker(getPreferenceManager()).trackCameraFileNoLongerExists(".onActivityResult() file not exists or cannot read, abort", path);
                } else {

                    // The full-resolution bitmap is decoded once, used for the thumbnail, and then
                    // handed to the background compressor, which overwrites the same file with the
                    // smaller JPEG.
                    Bitmap bitmap = getBitMapFromFile(path);
                    ImageView thumbnail = getThumbnailFromImage(bitmap);

                    if (REQUEST_IMAGE_CAPTURE_AREA == requestCode) {
                        getDeliveryState().addOpenAreaImageFile(f);
                        addOpenAreaThumbnailToScreen(f, thumbnail);
                    } else if (REQUEST_IMAGE_CAPTURE_DAMAGE == requestCode) {

                        getDeliveryState().addDamageImageFile(f);
                        addDamageThumbnailToScreen(f, thumbnail);

                    }

                    // Set pathToRequestedPhotoFile to null, to indicate that we have done all processing
                    getDeliveryState().setPathToRequestedPhotoFile(null);

                    // Compress image in background
                    compressImageFileInBackground(f, bitmap);
                    setupMandatoryIndicator();

                }
            }
        }

    }

    /**
     * Returns true as soon as any selected delivery has its sign flag set and contains at least
     * one scanned parcel. For example, with two selected deliveries where only the second is
     * flagged and one of its three parcels is scanned, the result is true; if that parcel were
     * unscanned, the result would be false.
     */
    protected boolean isSignatureMandatory() {

        for (String deliveryId : getDeliveryState().getSelectedDeliveryIdsForFinalize()) {
            Delivery delivery = deliveryStorage.findDeliveryById(deliveryId);
            if (delivery.getFlagToSign()) {
                for (Parcel parcel : delivery.getParcels()) {
                    if (parcel.getIsScanned() && delivery.getFlagToSign()) {
                        // Signature mandatory if one of the selected deliveries is marked
                        // as "signing" and has scanned parcels
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Builds a ready-to-add 125 by 125 ImageView with 5 px horizontal padding; FIT_XY stretches
     * the pre-scaled bitmap to fill the view.
     */
    private ImageView getThumbnailFromImage(Bitmap bitmap) {

        Bitmap resizedBitmap = Bitmap.createScaledBitmap(bitmap, THUMBNAIL_SIZE_PX, THUMBNAIL_SIZE_PX, true);
        ImageView imageView = new ImageView(requireContext(), null, 0);
        LinearLayout.LayoutParams newparams= new LinearLayout.LayoutParams(THUMBNAIL_SIZE_PX, THUMBNAIL_SIZE_PX);
        imageView.setLayoutParams(newparams);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        imageView.setPadding(THUMBNAIL_PADDING_PX,0,THUMBNAIL_PADDING_PX,0);
        imageView.setImageBitmap(resizedBitmap);
        return imageView;
    }

    /**
     * inSampleSize 1 decodes at full resolution, so memory use grows with the camera's output
     * size.
     */
    private Bitmap getBitMapFromFile (String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();

        options.inSampleSize = 1;

        return BitmapFactory.decodeFile(path, options);

    }

    /**
     * Tapping a damage thumbnail deletes that photo from the delivery state and from the screen,
     * then rechecks whether a damage comment is still required.
     */
    private void addDamageThumbnailToScreen(File f, ImageView imageView) {

        damageThumbnailLayout.addView(imageView);

        imageView.setOnClickListener(v -> {
            getDeliveryState().removeDamageImageFile(f);
            damageThumbnailLayout.removeView(imageView);
            setupMandatoryIndicator();
        });
    }

    /**
     * Same tap-to-remove behaviour as the damage thumbnails, applied to open-area photos; removing
     * the last one can make the location indicators visible again.
     */
    private void addOpenAreaThumbnailToScreen(File f, ImageView imageView) {

        openAreaThumbnailLayout.addView(imageView);

        imageView.setOnClickListener(v -> {
            getDeliveryState().removeAreaImageFile(f);
            openAreaThumbnailLayout.removeView(imageView);
            setupMandatoryIndicator();
        });
    }

    /**
     * Scales the bitmap to 1024 by 1024 and writes it over imageFile as an 80-quality JPEG. For
     * example, a 4000 by 3000 photo is stored as 1024 by 1024. A write error is only logged,
     * comprSize then stays empty in the log line, and the file is left as it was.
     */
    private void compressImageFileInBackground (File imageFile, Bitmap bitmap) {

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                String origSize = bitmap.getByteCount() + " bytes";
                String comprSize = "";

                // Resize before storing
                Bitmap resizedBitmap = Bitmap.createScaledBitmap(bitmap, IMAGE_MAX_SIZE, IMAGE_MAX_SIZE, true);

                try (FileOutputStream outputStream = new FileOutputStream(imageFile)) {
                    resizedBitmap.compress(Bitmap.CompressFormat.JPEG, IMAGE_COMPRESSION_QUALITY_FACTOR_0_TO_100, outputStream);
                    comprSize = imageFile.length() + " bytes";
                } catch (Exception e) {
                    Log.w(DeliveryFinalizeBaseFragment.TAG, ".compressImageFileInBackground() error in compressing file: " + imageFile.getAbsolutePath(), e);
                }

                Log.i(DeliveryFinalizeBaseFragment.TAG, String.format(".compressImageFileInBackground() done, file: %s, origSize: %s, comprSize: %s", imageFile.getAbsolutePath(), origSize, comprSize));
                return null;
            }
        }.execute();
    }

    /**
     * A null barcode hides the text view, which is how a restored state with no badge scan shows
     * nothing.
     */
    private void setScannedBadgeResult(String message) {
        Log.i(TAG, ".setScannedBadgeResult() barcode: " + message);
        if (message == null) {
            scannedBadgeBarcodeTextView.setVisibility(View.GONE);
        } else {
            scannedBadgeBarcodeTextView.setVisibility(View.VISIBLE);
            scannedBadgeBarcodeTextView.setText(message);
        }
    }

    private void setScannedDoorResult(String message) {
        Log.i(TAG, ".setScannedDoorResult() barcode: " + message);
        if (message == null) {
            scannedDoorBarcodeTextView.setVisibility(View.GONE);
        } else {
            scannedDoorBarcodeTextView.setVisibility(View.VISIBLE);
            scannedDoorBarcodeTextView.setText(message);
        }
    }

    /**
     * The state object belongs to the host activity, so everything stored through it outlives this
     * fragment's view.
     */
    private DeliveryBaseState getDeliveryState() { return requireDeliveryBaseActivity().getDeliveryState(); }


    /**
     * The signature pane and the form are never visible together; true shows the pane and false
     * returns to the form.
     */
    private void showFingerPaint(boolean b) {
        Log.i(TAG, ".showFingerPaint() b: " + b);
        // Show fingerPaint, hide scrollView
        if (b) {
            fingerPaintLayout.setVisibility(View.VISIBLE);
            scrollView.setVisibility(View.GONE);
        }  else {
            fingerPaintLayout.setVisibility(View.GONE);
            scrollView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * A null message is shown as an empty string. While busy, the form is hidden behind the
     * progress layout, so the user cannot start a second submission from it.
     */
    protected void setBusyIndicator(boolean showBusy, String msg) {

        changeVisibilityOfCustomView(!showBusy);

        // Replace null with ""
        msg = (msg == null) ? "" : msg;
        busyIndicatorMessage.setText(msg);

        if (showBusy) {
            // Show busyIndicator, hide scrollView
            busyIndicatorLayout.setVisibility(View.VISIBLE);
            scrollView.setVisibility(View.GONE);
            busy = true;
        }  else {
            // Hide busyIndicator, show scrollView
            scrollView.setVisibility(View.VISIBLE);
            busyIndicatorLayout.setVisibility(View.GONE);
            busy = false;
        }

    }

    /**
     * The drawing is copied onto an opaque white bitmap before storage because JPEG keeps no alpha
     * channel, so transparent areas would otherwise not come out white. The thumbnail is taken
     * from the original drawing, and the pane is cleared so the next finalize starts blank.
     */
    private void onSignatureAccepted() {

        Bitmap bitmap = fingerPaintView.getBitmap();

        // New bitmap with white background
        Bitmap newBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(newBitmap);
        canvas.drawColor(requireContext().getColor(android.R.color.white));
        canvas.drawBitmap(bitmap, 0, 0, null);

        // Create thumbnail
        Bitmap thumbnailBitmap = ThumbnailUtils.extractThumbnail(bitmap, THUMBNAIL_SIZE_PX, THUMBNAIL_SIZE_PX);

        // Add thumbnail to screen
        signatureThumbnail.setImageBitmap(thumbnailBitmap);

        // Clear finger painting so it is reset for next finalize
        fingerPaintView.clearDrawing();

        showFingerPaint(false);
        storeSignature(newBitmap);
        setupMandatoryIndicator();
    }

    /**
     * imageFile is assigned inside the try-with-resources header so the catch block can still
     * report its path. If createImageFile itself throws, the path is reported as null and the
     * signature file in the state is left unchanged.
     */
    private void storeSignature(Bitmap bitmap) {

        File imageFile = null;
        try (FileOutputStream outputStream = new FileOutputStream(imageFile = createImageFile("SIGNATURE"))) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, IMAGE_COMPRESSION_QUALITY_FACTOR_0_TO_100, outputStream);
            getDeliveryState().setSignatureImageFile(imageFile);
        } catch (IOException e) {
            Log.e(TAG, ".storeSignature() error in storing signature bitmap", e);

            ErrorTracker errorTracker = new ErrorTracker(getPreferenceManager());
            errorTracker.trackCameraFileNoLongerExists(".storeSignature()", imageFile != null ? imageFile.getAbsolutePath() : null);

            UIHelper.createAlertDialog(requireContext(), R.string.alertGeneralErrorTitle, R.string.deliveryFinalizeErrorStoreSignature).show();
        }
    }

    /**
     * The name is the prefix plus a timestamp down to hundredths of a second, and createTempFile
     * adds its own unique part. The empty suffix means no extension is appended. The file lives in
     * the app's external Pictures directory.
     */
    private File createImageFile (String prefix) throws IOException {
        DateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmssSS");
        String fileName = prefix + sdf.format(new Date());
        // Create an image file name
        File storageDir = requireDeliveryBaseActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                fileName,  /* prefix */
                "",         /* suffix */
                storageDir      /* directory */
        );

        // A failed check after creation is only logged and tracked; the file is still returned to
        // the caller.
        if (!image.exists() || !image.canWrite()) {
            Log.w(TAG, ".createImageFile() file doesn't exist / readable although created filePath: " + image.getAbsolutePath());

            ErrorTracker errorTracker = new ErrorTracker(getPreferenceManager());
            errorTracker.trackCameraFileNoLongerExists(".createImageFile() file not there after creation", image.getAbsolutePath());
        }
        Log.i(TAG, "createImageFile() filePath: " + image.getAbsolutePath());
        return image;
}
    private ViewGroup getParent(View v)  {
        return  (ViewGroup) v.getParent();
    }
    private void removeView(View v) {
        ViewGroup parent = getParent(v);
        if (parent != null)
            parent.removeView(v);
    }

    /**
     * The index is read before anything is removed, so newView takes currentView's slot. newView
     * is detached from any earlier parent first because addView throws if the child already has a
     * parent. Nothing happens if currentView is not attached.
     */
    private void replaceView(View currentView, View newView) {
        ViewGroup parent = getParent(currentView);
        if (parent == null) {
            return;
        }
        final int index = parent.indexOfChild(currentView);
        removeView(currentView);
        removeView(newView);
        parent.addView(newView, index);
    }


    /**
     * Must run after setupUI, because the button fields and the placeholder view are bound there.
     */
    private void setupFingerPaintUI() {

        // Swap placeholder against real view
        fingerPaintView = new FingerPaintingCustomView(requireActivity());
        clearSignatureButton.setOnClickListener(view -> fingerPaintView.clearDrawing());
        acceptSignatureButton.setOnClickListener(view -> onSignatureAccepted());
        replaceView(fingerPaintPlaceHolderView, fingerPaintView);
        showFingerPaint(false);

    }

    /**
     * Binds every view field and wires the click handlers. Each scan icon sets scanningMode before
     * asking the activity to start a scan, so the later barcode callback knows which field it
     * fills.
     */
    private void setupUI(View view) {

        captureBadgeIcon = view.findViewById(R.id.finalize_scan_badge_button);
        captureDoorIcon = view.findViewById(R.id.finalize_scan_door_button);

        scannedBadgeBarcodeTextView = view.findViewById(R.id.finalize_scanned_badge_barcode);
        scannedDoorBarcodeTextView = view.findViewById(R.id.finalize_scanned_door_barcode);

        scrollView = view.findViewById(R.id.finalize_scrollview);

        fingerPaintLayout = view.findViewById(R.id.finger_paint_layout);
        fingerPaintPlaceHolderView = view.findViewById(R.id.finger_paint_pane);
        signatureIcon = view.findViewById(R.id.finalize_signature_capture);
        signatureThumbnail = view.findViewById(R.id.finalize_signature_thumbnail);
        acceptSignatureButton = view.findViewById(R.id.finger_paint_accept_button);
        clearSignatureButton = view.findViewById(R.id.finger_paint_clear_button);

        captureAreaIcon = view.findViewById(R.id.finalize_area_capture);
        captureDamageIcon = view.findViewById(R.id.finalize_capture_damage);

        areaTextEdit = view.findViewById(R.id.finalize_area_comment_textedit);
        damageTextEdit = view.findViewById(R.id.finalize_damage_comment_textedit);

        badgeMandatoryIndicator = view.findViewById(R.id.finalize_badge_mandatory_indicator);
        signatureMandatoryIndicator = view.findViewById(R.id.finalize_signature_mandatory_indicator);
        damageCommentMandatoryIndicator = view.findViewById(R.id.finalize_damage_comment_mandatory_indicator);

        busyIndicatorLayout = view.findViewById(R.id.pod_finalize_busy_indicator_layout);
        busyIndicatorMessage  = view.findViewById(R.id.pod_finalize_busy_indicator_message);

        openAreaMandatoryIndicator = view.findViewById(R.id.finalize_location_openarea_mandatory_indicatorfinalize_area_capture);
        doorBarcodeMandatoryIndicator = view.findViewById(R.id.finalize_location_doorbarcode_mandatory_indicatorfinalize_area_capture);

        captureBadgeIcon.setOnClickListener(v -> {
            scanningMode = FinalizingBarcodeScanningMode.BADGE;
            requireDeliveryBaseActivity().onStartFinalizeScan();
        });

        captureDoorIcon.setOnClickListener(v -> {
            scanningMode = FinalizingBarcodeScanningMode.DOOR;
            requireDeliveryBaseActivity().onStartFinalizeScan();
        });

        signatureIcon.setOnClickListener(v -> showFingerPaint(true));

        // Take pictures of area
        captureAreaIcon.setOnClickListener(v -> {
            dispatchTakePictureIntent(REQUEST_IMAGE_CAPTURE_AREA, "AREA_");
        });

        // Take pictures of damage
        captureDamageIcon.setOnClickListener(v -> {
            dispatchTakePictureIntent(REQUEST_IMAGE_CAPTURE_DAMAGE, "DAMAGE_");
        });


        // These containers must be bound before restoreUIStateFromDeliveryState adds restored
        // thumbnails to them.
        damageThumbnailLayout = view.findViewById(R.id.finalize_capture_damage_layout);
        openAreaThumbnailLayout = view.findViewById(R.id.finalize_capture_openarea_layout);

        // Check for when damage comment gets filled
        damageTextEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {}

            // Only acts when damage photos exist; at ten characters or more the indicator is
            // hidden. For example, "box dented" is exactly 10 characters and clears it, while
            // "dented" keeps it visible. With no damage photos the indicator is left as
            // setupMandatoryIndicator set it.
            @Override
            public void afterTextChanged(Editable s)
            {
                if (!getDeliveryState().getDamageImageFilesList().isEmpty()) {
                    if (s.toString().length() >= 10) {
                        damageCommentMandatoryIndicator.setVisibility(View.GONE);
                    } else {
                        damageCommentMandatoryIndicator.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

    }

    /**
     * Rebuilds the form from state that outlived the old view. Image files that no longer exist on
     * disk are skipped for display but stay in the state lists.
     */
    private void restoreUIStateFromDeliveryState(DeliveryBaseState deliveryState) {

        setScannedBadgeResult(deliveryState.getScannedBadgeBarcode());
        setScannedDoorResult(deliveryState.getScannedDoorBarcode());

        damageTextEdit.setText(deliveryState.getDamageComment());
        areaTextEdit.setText(deliveryState.getAreaComment());

        if (deliveryState.getSignatureImageFile() != null && deliveryState.getSignatureImageFile().exists()) {
            signatureThumbnail.setImageBitmap(Bitmap.createScaledBitmap(getBitMapFromFile(deliveryState.getSignatureImageFile().getAbsolutePath()), THUMBNAIL_SIZE_PX, THUMBNAIL_SIZE_PX, true));
        }

        if (deliveryState.getDamageImageFilesList() != null) {
            for (File f : deliveryState.getDamageImageFilesList()) {
                if (f.exists()) {
                    ImageView thumbnail = getThumbnailFromImage(getBitMapFromFile(f.getAbsolutePath()));
                    addDamageThumbnailToScreen(f, thumbnail);
                }
            }
        }

        if (deliveryState.getAreaImageFilesList() != null) {
            for (File f : deliveryState.getAreaImageFilesList()) {
                if (f.exists()) {
                    ImageView thumbnail = getThumbnailFromImage(getBitMapFromFile(f.getAbsolutePath()));
                    addOpenAreaThumbnailToScreen(f, thumbnail);
                }
            }
        }

    }

    /**
     * Asks the user to confirm and enter a reason; all further work happens in the callback. When
     * marking yields zero parcels, the busy overlay is cleared and nothing is submitted.
     */
    protected void handleMarkDeliveryAsFailed() {

        // Get stored deliveryStates
        DeliveryBaseState deliveryState = getDeliveryState();

        askUserToReallyFailDelivery(requireContext(),  deliveryState.getSelectedDeliveryIdsForFinalize(),
                (String[]  deliveryIdsToSubmitParcelsFor, String failureComment) -> {

                    Log.i(TAG, String.format(".handleMarkDeliveryAsFailed() activeDeliveryId: %s, user input failure reason: %s", Arrays.toString(deliveryIdsToSubmitParcelsFor), failureComment));

                    // Set UI as busy; the actual post is handled in the background
                    setBusyIndicator(true, "booking");

                    Log.i(TAG, ".handleMarkDeliveryAsFailed() running task for deliveryIds: " + Arrays.toString(deliveryIdsToSubmitParcelsFor));

                    // First mark scanned parcels for submission to Qualiac in deliveryStorage
                    List<Parcel> parcels = deliveryStorage.markScannedParcelsInDeliveriesForSubmissionToQualiac(deliveryIdsToSubmitParcelsFor, false);
                    int nrOfParcels = parcels.size();
                    if (nrOfParcels == 0) {
                        setBusyIndicator(false, null);
                        Log.i(TAG, ".handleMarkDeliveryAsFailed() no parcels to submit for deliveryIds: " + Arrays.toString(deliveryIdsToSubmitParcelsFor));
                        return;
                    }

                    // Only deliveries that still have marked parcels are sent, so a selected
                    // delivery with no scanned parcels is dropped from the submission.
                    String[] deliveryIdsToSubmit = deliveryStorage.filterDeliveriesWithParcelsToSubmit(deliveryIdsToSubmitParcelsFor);

                    // Then create failed delivery task
                    FailedDeliveryTask failureTask = new FailedDeliveryTask(deliveryStorage, getActivityForMonitoring(), deliveryIdsToSubmit, failureComment, getPreferenceManager(), loginErrorHandler) {

                        // Parcels are unmarked before the isAdded check, so storage is restored
                        // even when the fragment has gone away. On error the screen stays as it
                        // is; on success the shared completion and the state reset run.
                        @Override
                        protected void onPostExecute(Void aVoid) {

                            // Now unmark all
                            DeliveryFinalizeBaseFragment.this.deliveryStorage.unmarkParcelsMarkedForSubmissionToQualiac(deliveryIdsToSubmit);

                            if (!isAdded()) return; // Fragment is not shown anymore

                            setBusyIndicator(false, null);
                            if (displayAlertIfErrorInBackground(requireContext(), "Marking delivery as failed executed with errors")) {
                                Log.i(DeliveryFinalizeBaseFragment.TAG, ".onExecuteFailDelivery() errors in marking delivery, staying on screen");

                            } else {
                                Log.i(DeliveryFinalizeBaseFragment.TAG, String.format(".onExecuteFailDelivery() successfully marked deliveryIds %s as failed", Arrays.toString(deliveryIdsToSubmitParcelsFor)));
                                failTaskSuccessfullyCompleted(deliveryIdsToSubmitParcelsFor);
                            }

                        }
                    };

                    // Finally execute task
                    failureTask.execute();
                });


        // Note the rest will be handled in the call-back function above
    }


    /**
     * Runs the same checks as the indicators and stops with a dialog if any rule fails. The
     * failure path passes false when marking parcels, and this path passes true.
     */
    protected void handleMarkAsDelivered() {

        if (!isDataValid()) {

            // Inform user
            new MaterialAlertDialogBuilder(requireActivity())
                    .setTitle(getString(R.string.deliveryAlertFinalizeDeliveryMissingDataTitle))
                    .setMessage(getString(R.string.deliveryAlertFinalizeDeliveryMissingDataMessage))
                    .setCancelable(true)
                    .setNegativeButton(getString(R.string.deliveryAlertFinalizeDeliveryButton), ((dialog, which) -> {
                        dialog.dismiss();
                    }))
                    .show();

            return;
        }

        setBusyIndicator(true, "booking");

        // A null Editable becomes a null comment rather than an empty string.
        String damageComment = damageTextEdit.getText() != null ? damageTextEdit.getText().toString() : null;
        String areaComment = areaTextEdit.getText() != null ? areaTextEdit.getText().toString() : null;

        String[] deliveryIdsToSubmitParcelsFor = getDeliveryState().getSelectedDeliveryIdsForFinalize();

        // First mark scanned parcels for submission to Qualiac in deliveryStorage
        List<Parcel> parcels = deliveryStorage.markScannedParcelsInDeliveriesForSubmissionToQualiac(deliveryIdsToSubmitParcelsFor, true);
        int nrOfParcels = parcels.size();
        if (nrOfParcels == 0) {
            setBusyIndicator(false, null);
            Log.i(TAG, ".handleMarkAsDelivered() no parcels to submit for deliveryIds: " + Arrays.toString(deliveryIdsToSubmitParcelsFor));
            return;
        }

        // Filter delivery Ids that should be sent
        String[] deliveryIdsToSubmit = deliveryStorage.filterDeliveriesWithParcelsToSubmit(deliveryIdsToSubmitParcelsFor);
        Log.i(TAG, ".handleMarkAsDelivered() running task for deliveryIds: " + Arrays.toString(deliveryIdsToSubmit));

        // The task receives the current image lists, the signature file, and both barcodes read
        // from the delivery state at this moment.
        DeliveredDeliveryTask podTask = new DeliveredDeliveryTask(deliveryStorage, getActivityForMonitoring(), deliveryIdsToSubmit, damageComment, getPreferenceManager(),
                areaComment, getDeliveryState().getDamageImageFilesList(), getDeliveryState().getAreaImageFilesList(), getDeliveryState().getSignatureImageFile(),
                        getDeliveryState().getScannedBadgeBarcode(), getDeliveryState().getScannedDoorBarcode(), loginErrorHandler) {

            @Override
            protected void onPostExecute(Void result) {

                // Now unmark all
                DeliveryFinalizeBaseFragment.this.deliveryStorage.unmarkParcelsMarkedForSubmissionToQualiac(deliveryIdsToSubmit);

                if (!isAdded()) return; // Fragment is not shown anymore

                setBusyIndicator(false, null);
                if (displayAlertIfErrorInBackground(requireContext(), "Marking delivery as delivered executed with errors")) {
                    Log.i(DeliveryFinalizeBaseFragment.TAG, ".onExecuteFailDelivery() errors in marking delivery, staying on screen");

                } else {
                    Log.i(DeliveryFinalizeBaseFragment.TAG, String.format(".onExecuteFailDelivery() successfully marked deliveryIds %s as delivered", Arrays.toString(deliveryIdsToSubmitParcelsFor)));
                    deliveryTaskSuccessfullyCompleted(deliveryIdsToSubmitParcelsFor);
                }
            }

            // A "saving" progress value swaps the overlay message from "booking" to "saving" while
            // keeping the overlay up.
            @Override
            protected void onProgressUpdate(String... values) {
                super.onProgressUpdate(values);

                if (values.length > 0) {
                    if (values[0] == "saving") {
                        setBusyIndicator(true, "saving");
                    }
                }
            }
        };

        podTask.execute();
    }

    /**
     * Runs the base completion first, then clears the comments, barcodes and files, and finally
     * the selected delivery ids.
     */
    @Override
    protected void deliveryTaskSuccessfullyCompleted(String[] deliveryIdsSubmittedParcelsFor) {

        super.deliveryTaskSuccessfullyCompleted(deliveryIdsSubmittedParcelsFor);
        resetDeliveryStateAndFiles();
        getDeliveryState().clearSelectedDeliveryIdsForFinalize();

    }


    /**
     * Mirrors the delivered case so that a failed finalize leaves the same cleared state.
     */
    @Override
    protected void failTaskSuccessfullyCompleted(String[] deliveryIdsMarkedAsFailed) {

        super.failTaskSuccessfullyCompleted(deliveryIdsMarkedAsFailed);
        resetDeliveryStateAndFiles();
        getDeliveryState().clearSelectedDeliveryIdsForFinalize();

    }

    /**
     * Does nothing when no camera app can handle the intent. The target path is saved in the
     * delivery state before the camera starts because onActivityResult reads it back from there;
     * if the file cannot be created, the error is tracked and an alert is shown instead.
     */
    private void dispatchTakePictureIntent(int requestCode, String fileNamePrefix) {

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(requireDeliveryBaseActivity().getPackageManager()) != null) {
            // Create the File where the photo should go
            File imageFile = null;
            try {
                imageFile = createImageFile(fileNamePrefix);
            } catch (IOException e) {
                Log.e(TAG, ".dispatchTakePictureIntent() failed to create image file", e);
                ErrorTracker errorTracker = new ErrorTracker(getPreferenceManager());
                errorTracker.trackError(e, ".dispatchTakePictureIntent() filePrefix: " + fileNamePrefix);
                UIHelper.createAlertDialog(requireContext(), R.string.alertGeneralErrorTitle, R.string.deliveryFinalizeErrorImageCannotBeTaken).show();
                return;
            }

            // Continue only if the File was successfully created
            getDeliveryState().setPathToRequestedPhotoFile(imageFile.getAbsolutePath());

            // The file is shared with the camera app as a content URI through the FileProvider
            // registered under this authority string.
            Uri photoUri = FileProvider.getUriForFile(requireContext(), "ch.cern.trackandtrace", imageFile);

            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            // Start up the camera activity and get picture
            Log.i(TAG, String.format(".dispatchTakePictureIntent() requestCode: %s, pathToRequestedPhotoFile: %s, photoUri: %s", requestCode, getDeliveryState().getPathToRequestedPhotoFile(), photoUri));
            startActivityForResult(takePictureIntent, requestCode);

        }
    }

    /**
     * Applies the same three rules as isDataValid. First, a signature or a badge is needed when
     * isSignatureMandatory holds. Second, a damage comment of at least 10 characters is needed
     * once a damage photo exists. Third, a location is needed, meaning a badge, a door barcode or
     * at least one open-area photo.
     */
    private void setupMandatoryIndicator() {

        // Signature or badge
        if (isSignatureMandatory() && StringUtils.isEmpty(getDeliveryState().getScannedBadgeBarcode()) && getDeliveryState().getSignatureImageFile() == null) {
            signatureMandatoryIndicator.setVisibility(View.VISIBLE);
            badgeMandatoryIndicator.setVisibility(View.VISIBLE);
        } else {
            signatureMandatoryIndicator.setVisibility(View.GONE);
            badgeMandatoryIndicator.setVisibility(View.GONE);
        }
        // Damage comment
        if (!getDeliveryState().getDamageImageFilesList().isEmpty()
                && (damageTextEdit.getText() == null || damageTextEdit.getText().toString().length() < 10)) {
            damageCommentMandatoryIndicator.setVisibility(View.VISIBLE);

        } else {
            damageCommentMandatoryIndicator.setVisibility(View.GONE);
        }
        // Location (open area / door barcode)
        if (StringUtils.isEmpty(getDeliveryState().getScannedBadgeBarcode()) &&
                getDeliveryState().getAreaImageFilesList().size() == 0 &&
                StringUtils.isEmpty(getDeliveryState().getScannedDoorBarcode()) ) {
            openAreaMandatoryIndicator.setVisibility(View.VISIBLE);
            doorBarcodeMandatoryIndicator.setVisibility(View.VISIBLE);
        } else {
            openAreaMandatoryIndicator.setVisibility(View.GONE);
            doorBarcodeMandatoryIndicator.setVisibility(View.GONE);
        }
    }

    /**
     * A badge scan counts both as location data and in place of a signature, so a single badge
     * scan can satisfy two rules at once.
     */
    private boolean isDataValid() {


        // One of the location data must be provided
        if (StringUtils.isEmpty(getDeliveryState().getScannedBadgeBarcode()) &&
                StringUtils.isEmpty(getDeliveryState().getScannedDoorBarcode()) &&
                getDeliveryState().getAreaImageFilesList().isEmpty() ) {
            return false;
        }

        // If damage images then a comment must be provided
        if (!getDeliveryState().getDamageImageFilesList().isEmpty()) {
            if (damageTextEdit.getText() == null || damageTextEdit.getText().toString().length() < 10) {
                return false;
            }
        }

        // Signature or badge required when signature is mandatory
        if (isSignatureMandatory() && getDeliveryState().getSignatureImageFile() == null && StringUtils.isEmpty(getDeliveryState().getScannedBadgeBarcode())) {
            return false;
        }

        return true;
    }

    /**
     * The comments and barcodes are nulled in the state, and the image files are gathered for
     * cleanup.
     */
    private void resetDeliveryStateAndFiles() {

        Log.i(TAG, ".resetDeliveryState()");

        getDeliveryState().setDamageComment(null);
        getDeliveryState().setAreaComment(null);
        getDeliveryState().setScannedBadgeBarcode(null);
        getDeliveryState().setScannedDoorBarcode(null);
        cleanUpFiles();

    }

    /**
     * Gathers area photos, damage photos and the signature file into one array and passes it to
     * CleanUpLocalFileStorageTask; null or empty lists are skipped.
     */
    private void cleanUpFiles() {

        Log.i(TAG, ".cleanUpFiles()");
        List<File> files = new ArrayList<>();
        if (getDeliveryState().getAreaImageFilesList() != null && !getDeliveryState().getAreaImageFilesList().isEmpty())
            files.addAll(getDeliveryState().getAreaImageFilesList());

        if (getDeliveryState().getDamageImageFilesList() != null && !getDeliveryState().getDamageImageFilesList().isEmpty())
            files.addAll(getDeliveryState().getDamageImageFilesList());

        if (getDeliveryState().getSignatureImageFile() != null)
            files.add(getDeliveryState().getSignatureImageFile());

        CleanUpLocalFileStorageTask task = new CleanUpLocalFileStorageTask();
        task.execute(files.toArray(new File[0]));
    }

    /**
     * Tells onDeliveryBarcodeScanned which field the next scanned barcode fills.
     */
    private enum FinalizingBarcodeScanningMode {
        BADGE,
        DOOR
    }

}
