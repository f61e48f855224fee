package ch.cern.trackandtrace.resources.swagger.qualiac.client.api;

import ch.cern.trackandtrace.resources.swagger.qualiac.client.ApiClient;
import ch.cern.trackandtrace.resources.swagger.qualiac.client.ApiException;
import ch.cern.trackandtrace.resources.swagger.qualiac.client.model.ActiveDeliveryResponseModelEntity;
import ch.cern.trackandtrace.resources.swagger.qualiac.client.model.QualiacDeliveredItemsModelEntity;
import ch.cern.trackandtrace.resources.swagger.qualiac.client.model.QualiacLoadedItemsModelEntity;
import ch.cern.trackandtrace.resources.swagger.qualiac.client.model.QualiacScannedItemsModelEntity;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.RequestBody;

import java.io.File;
import java.lang.reflect.Type;

/**
 * Calls of the Qualiac API.
 */
public class DefaultApi {
    private static final MediaType IMAGE_JPEG = MediaType.parse("image/jpeg");

    private final ApiClient apiClient;

    public DefaultApi(ApiClient apiClient) {
        this.apiClient = apiClient;
    }

    /**
     * GET /ActiveDelivery/{barcode}; "all" returns every active delivery.
     */
    public ActiveDeliveryResponseModelEntity getDeliveryByObjectBarcode(String barcode) throws ApiException {
        return invoke("GET", "/ActiveDelivery/" + apiClient.escapeString(barcode), null, ActiveDeliveryResponseModelEntity.class);
    }

    /**
     * POST /scannedItems/
     */
    public void sendScannedItems(QualiacScannedItemsModelEntity body) throws ApiException {
        invoke("POST", "/scannedItems/", body, null);
    }

    /**
     * POST /loadedItems/
     */
    public void sendLoadedItems(QualiacLoadedItemsModelEntity body) throws ApiException {
        invoke("POST", "/loadedItems/", body, null);
    }

    /**
     * POST /deliveredItems/
     */
    public void sendDeliveredItems(QualiacDeliveredItemsModelEntity body) throws ApiException {
        invoke("POST", "/deliveredItems/", body, null);
    }

    /**
     * POST /damageImage/{deliveryId} with the file's bytes; the same image sent again gives 409.
     */
    public void sendDamageImage(String deliveryId, File image) throws ApiException {
        sendImage("/damageImage/", deliveryId, image);
    }

    /**
     * POST /openAreaImage/{deliveryId} with the file's bytes; the same image sent again gives 409.
     */
    public void sendOpenAreaImage(String deliveryId, File image) throws ApiException {
        sendImage("/openAreaImage/", deliveryId, image);
    }

    /**
     * POST /signImage/{deliveryId} with the file's bytes; the same image sent again gives 409.
     */
    public void sendSignatureImage(String deliveryId, File image) throws ApiException {
        sendImage("/signImage/", deliveryId, image);
    }

    private void sendImage(String path, String deliveryId, File image) throws ApiException {
        invoke("POST", path + apiClient.escapeString(deliveryId), RequestBody.create(IMAGE_JPEG, image), null);
    }

    /**
     * Runs the call on the shared machinery and turns its exception into the qualiac one.
     */
    private <T> T invoke(String method, String path, Object body, Type returnType) throws ApiException {
        try {
            return apiClient.invokeAPI(method, path, body, returnType);
        } catch (ch.cern.trackandtrace.resources.swagger.backend.client.ApiException e) {
            throw new ApiException(e.getCode(), e.getMessage(), e.getCause());
        }
    }
}
