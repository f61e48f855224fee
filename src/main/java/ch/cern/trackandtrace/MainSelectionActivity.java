/*
 * Main menu screen that lists the flows the signed-in user may open and launches the chosen one.
 * Each resume checks that a username and JWT token are stored, otherwise it sends the user to the
 * login screen. It then fetches the backend configuration and only after that fetches the user's
 * app rights, so reception location IDs are known before list rows are built. Both fetches run in
 * background tasks, and their results are applied on the UI thread in onPostExecute. Device ID and
 * device info are stored in preferences once, on creation.
 */
package ch.cern.trackandtrace;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import ch.cern.trackandtrace.login.LoginActivity;
import ch.cern.trackandtrace.resources.swagger.BackendRestBaseClient;
import ch.cern.trackandtrace.resources.swagger.backend.client.ApiException;
import ch.cern.trackandtrace.resources.swagger.backend.client.model.AppRightEntity;
import ch.cern.trackandtrace.utils.AbstractAsyncTask;
import ch.cern.trackandtrace.utils.Constants;
import ch.cern.trackandtrace.utils.ErrorTracker;
import ch.cern.trackandtrace.utils.FetchAndStoreConfigurationFromBackendTask;
import ch.cern.trackandtrace.utils.StringUtils;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textview.MaterialTextView;

import java.util.List;

public class MainSelectionActivity extends BaseActivity {

    /**
     * Backend HTTP status codes that, when the configuration fetch fails with them, send the user
     * back to login instead of just aborting.
     */
    public static final int HTTP_ERROR_CODE_UNAUTHORIZED = 401;
    public static final int HTTP_ERROR_CODE_FORBIDDEN = 403;
    /**
     * Request code that lets onActivityResult recognise a return from the login screen.
     */
    private static final int REQUEST_CODE_LOGIN = 1;

    /**
     * Log tag built from the class name with a shared prefix.
     */
    private static final String TAG = "CTT_" + MainSelectionActivity.class.getSimpleName();

    private ListView listView;
    private ProgressBar busyIndicator;
    private MaterialTextView versionNumberTextView;
    private ActivityListAdapter adapter;

    // used to block double clicking when opening any of the child webapps
    private boolean isClickingWebAppsBlocked = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_selection);

        listView = findViewById(R.id.activity_list);
        busyIndicator = findViewById(R.id.busy_indicator);
        versionNumberTextView = findViewById(R.id.version_number);

        // The busy indicator stays up until the configuration task finishes, because
        // refreshConfigurationAndActivityList clears it in onPostExecute.
        setViewIsBusyLoading(true);
        setupActionBar();

        // The shown version is a fixed literal, matching the one in showVersionDialog, so both
        // must be changed together.
        versionNumberTextView.setText(String.format("%s %s", getString(R.string.app_name), "1.1.4"));

        storeAdvertIdToPrefs();
        storeDeviceInfoToPrefs();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Coming back from a child activity unblocks row clicks again.
        isClickingWebAppsBlocked = false;

        // checking if username and jwt token present
        if (StringUtils.isEmpty(getPreferenceManager().getUsername())
                || StringUtils.isEmpty(getPreferenceManager().getJwtToken())) {
            navigateToLoginScreen();
            return;
        }

        // Runs on every resume, so the configuration and list are reloaded each time the screen
        // returns to the front.
        refreshConfigurationAndActivityList();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.actionbar_menu, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue = false;

        // Logout clears the stored credentials and starts login with startActivity, not for a
        // result, so cancelling that login does not reach onActivityResult and does not close this
        // screen.
        switch (item.getItemId()) {
            case R.id.logout_action:
                getPreferenceManager().setUsername(null);
                getPreferenceManager().setJwtToken(null);

                Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                startActivity(intent);

                returnValue = true;
                break;
            case R.id.show_version_action:
                showVersionDialog();
                // falls through to the default handling
            default:
                // The version item reaches here after its dialog is shown, so its return value is
                // the one from the base class.
                returnValue = super.onOptionsItemSelected(item);
                break;
        }

        return returnValue;
    }

    private void showVersionDialog() {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
        builder.setTitle(R.string.showVersionDialogTitle)
                .setMessage(getString(R.string.showVersionDialogMessage, "1.1.4"))
                .create()
                .show();
    }

    private void refreshConfigurationAndActivityList() {
        Log.d(TAG, ".refreshConfigurationAndActivityList()");

        // The list refresh is chained in onPostExecute, so app rights are fetched only after the
        // configuration call has ended without error.
        new FetchAndStoreConfigurationFromBackendTask(getPreferenceManager()) {
            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                // Cleared before the error check, so after a non-auth failure the list view is
                // shown empty instead of a spinner.
                setViewIsBusyLoading(false);

                // check if any error happened
                if (displayAlertIfErrorInBackground(
                        MainSelectionActivity.this,
                        getString(R.string.mainSelectionActivityAlertBackendConfigFetchError))) {

                    // 401 or 403 means the stored credentials are no longer accepted, so the user
                    // must log in again; any other error only stops the refresh.
                    if (isExceptionSpecificErrorHttpCode(HTTP_ERROR_CODE_UNAUTHORIZED)
                            || isExceptionSpecificErrorHttpCode(HTTP_ERROR_CODE_FORBIDDEN)) {
                        // if it is unauthorized or forbidden, return to login page
                        navigateToLoginScreen();
                        return;
                    } else {
                        Log.e(TAG,
                                ".refreshConfigurationAndActivityList() cannot continue aborting refresh");
                        return;
                    }
                }

                Log.i(TAG,
                        ".refreshConfigurationAndActivityList() FetchAndStoreConfigurationFromBackendTask done, starting refreshActivityList()");

                refreshActivityList();
            }
        }.execute();
    }

    private void refreshActivityList() {
        Log.d(TAG, ".refreshActivityList()");

        setViewIsBusyLoading(true);

        // A fresh adapter is built on each refresh, so rows from an earlier load are never
        // duplicated.
        adapter = new ActivityListAdapter(this);

        // Read on the UI thread before the task starts, so the background work and its log lines
        // use the same username.
        final String username = getPreferenceManager().getUsername();

        new AbstractAsyncTask<Void, Void, List<AppRightEntity>>() {

            @Override
            protected List<AppRightEntity> doInBackground(Void... params) {
                Log.i(TAG,
                        String.format(
                                ".refreshActivityList().doInBackground() fetching app rights from backend, username: '%s'.",
                                username));

                final BackendRestBaseClient restAPI =
                        new BackendRestBaseClient(getPreferenceManager());

                List<AppRightEntity> result = null;

                // One retry follows a failed call; the first failure is only tracked, and only a
                // failed retry is passed to logAndStoreException and makes the task return null.
                try {
                    result = restAPI.getApi().getAppRights(username);
                } catch (ApiException apiException) {
                    new ErrorTracker(getPreferenceManager()).trackError(apiException,
                            ".refreshActivityList().doInBackground() fetching app rights from backend failed, httpError: "
                                    + apiException.getCode());

                    try {
                        result = restAPI.getApi().getAppRights(username);
                    } catch (ApiException apiExceptionRetry) {
                        new ErrorTracker(getPreferenceManager()).trackError(apiExceptionRetry,
                                ".refreshActivityList().doInBackground() fetching app rights from backend retry failed, httpError: "
                                        + apiExceptionRetry.getCode());
                        logAndStoreException(apiExceptionRetry,
                                ".refreshActivityList().doInBackground() fetching app rights from backend retry failed.");
                        return null;
                    }
                }

                Log.i(TAG,
                        String.format(
                                ".refreshActivityList().doInBackground() successfully fetched app rights from backend, username: '%s'.",
                                username));

                return result;
            }

            @Override
            protected void onPostExecute(List<AppRightEntity> result) {
                super.onPostExecute(result);

                Log.d(TAG, ".refreshActivityList().onPostExecute()");

                setViewIsBusyLoading(false);

                // check if any error happened
                if (displayAlertIfErrorInBackground(
                        MainSelectionActivity.this,
                        getString(R.string.errorBackendCallFailed))) {

                    // Any error from fetching app rights leads back to login, unlike the
                    // configuration step, which tells auth errors apart from others.
                    navigateToLoginScreen();
                    return;
                }

                // With a null or empty result the empty adapter is attached, so the list shows nothing.
                if (result != null && !result.isEmpty()) {
                    for (AppRightEntity appRight : result) {
                        // Backend right names with no matching flow type give null and are
                        // skipped, so unknown rights add no row.
                        Constants.FlowActivityType flowActivityTypeToAdd =
                                Constants.FlowActivityType.getByBackendName(appRight.getName());

                        if (flowActivityTypeToAdd == null) {
                            continue;
                        }

                        // setLocationId changes the enum constant itself, which is shared by all
                        // code using it; when the stored configuration for a site is null, the
                        // constant keeps its earlier location ID.
                        if (Constants.FlowActivityType.ReceptionMeyrin == flowActivityTypeToAdd
                                && getPreferenceManager().getBackendConfigMeyrin() != null) {
                            flowActivityTypeToAdd.setLocationId(getPreferenceManager().getBackendConfigMeyrin());
                        } else if (Constants.FlowActivityType.ReceptionPrevessin == flowActivityTypeToAdd
                                && getPreferenceManager().getBackendConfigPrevessin() != null) {
                            flowActivityTypeToAdd.setLocationId(getPreferenceManager().getBackendConfigPrevessin());
                        }

                        Log.i(TAG, String.format("user has appright: %s", flowActivityTypeToAdd.name()));

                        ActivityInfo activityInfoToAdd =
                                new ActivityInfo(
                                                getString(flowActivityTypeToAdd.getDisplayNameStringId()),
                                                getDrawable(flowActivityTypeToAdd.getDrawableId()),
                                                flowActivityTypeToAdd.getActivityClass(),
                                                flowActivityTypeToAdd.getLocationId(),
                                                getString(flowActivityTypeToAdd.getDescriptionStringId()));
                        adapter.add(activityInfoToAdd);
                    }
                }

                // The adapter is attached only after every row is added, including the case of no
                // rows.
                listView.setAdapter(adapter);
            }
        }.execute();
    }

    private void navigateToLoginScreen() {
        Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
        // Started for a result so that cancelling login closes this screen through
        // onActivityResult.
        startActivityForResult(intent, REQUEST_CODE_LOGIN);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // close if login screen was cancelled
        if (requestCode == REQUEST_CODE_LOGIN && resultCode == RESULT_CANCELED) {
            finish();
            return;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Spinner and list are never visible together: true shows only the spinner, false shows only
     * the list.
     */
    private void setViewIsBusyLoading(boolean isLoading) {
        if (isLoading) {
            busyIndicator.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        } else {
            busyIndicator.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Renders each ActivityInfo as a row with name, icon and description, and starts the row's
     * activity on click.
     */
    private class ActivityListAdapter extends ArrayAdapter<ActivityInfo> {

        ActivityListAdapter(Context context) {
            super(context, R.layout.activity_list_item);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row view when there is one; its click listener is replaced below,
            // so a recycled row never opens the item it showed before.
            View rowView = convertView;
            if (rowView == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                rowView = inflater.inflate(R.layout.activity_list_item, parent, false);
            }

            TextView textView = rowView.findViewById(R.id.activity_name);
            final ActivityInfo item = getItem(position);
            textView.setText(item.getName());
            ImageView imageView = rowView.findViewById(R.id.activity_icon);
            imageView.setImageDrawable(item.getIcon());
            rowView.setOnClickListener(v -> {
                // check if it is already clicked before
                if (isClickingWebAppsBlocked) return;

                // Set before starting the activity, so a second tap arriving before the screen
                // changes returns at the check above.
                isClickingWebAppsBlocked = true;

                // Highlights the tapped row as feedback until the list is rebuilt.
                v.setBackgroundColor(Color.YELLOW);

                Intent intent = new Intent(getApplicationContext(), item.getAssociatedActivityClass());
                // The location ID may be null for flows that received none from the configuration.
                intent.putExtra(Constants.INTENT_EXTRA_LOCATION_ID, item.getLocationId());
                startActivity(intent);
            });

            MaterialTextView materialTextView = rowView.findViewById(R.id.activity_description);
            materialTextView.setText(item.getDescription());

            return rowView;
        }
    }

    /**
     * Holds what one list row needs: display name, icon, target activity class, location ID and
     * description.
     */
    private static class ActivityInfo {
        private String name;
        private Drawable icon;
        private Class activityClass;
        private String locationId;
        private String description;

        public ActivityInfo(String name, Drawable icon, Class activityClass, String locationId, String description) {
            this.name = name;
            this.icon = icon;
            this.activityClass = activityClass;
            this.locationId = locationId;
            this.description = description;
        }

        public String getName() {
            return name;
        }

        public Drawable getIcon() {
            return icon;
        }

        public Class getAssociatedActivityClass() {
            return activityClass;
        }

        public String getLocationId() {
            return locationId;
        }

        public String getDescription() { return  description; }

    }

    private void storeAdvertIdToPrefs() {
        Log.i(TAG, "storeAdvertIdToPrefs(), obtaining device identifier...");

        // Runs only while no device ID is stored, so the advertising ID is fetched once and kept
        // after that.
        if (getPreferenceManager().getDeviceId() == null) {
            new AbstractAsyncTask<Void, Void, String>() {

                @Override
                protected String doInBackground(Void... params) {
                    String advertId = null;
                    try {
                        // The advertising ID lookup is a blocking call, which is why it runs in
                        // doInBackground and not on the UI thread.
                        AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(MainSelectionActivity.this);
                        advertId = adInfo.getId();
                    } catch (Exception e) {
                        new ErrorTracker(getPreferenceManager()).trackError(e, "failed to obtain advertising id");
                        // Any failure makes the task return null, and onPostExecute then stores
                        // nothing, so the next onCreate tries again.
                        logAndStoreException(e);
                        return null;
                    }

                    return advertId;
                }

                @Override
                protected void onPostExecute(String advertId) {
                    // The device ID is saved only when no background error was recorded; the alert
                    // uses the application context, not this activity.
                    if (!displayAlertIfErrorInBackground(getApplicationContext(),
                            "Creating AdvertID failed.")) {
                        Log.i(TAG, String.format("storeAdvertIdToPrefs(), device identifier obtained, advertId: %s", advertId));
                        getPreferenceManager().setDeviceId(advertId);
                    } else {
                        Log.w(TAG, "storeAdvertIdToPrefs() failed to create advertId.");
                    }
                }
            }.execute();
        }
    }

    private void storeDeviceInfoToPrefs() {
        if (getPreferenceManager().getDeviceInfo() == null) {
            // Joins six Build fields with single spaces in the order brand, model, device,
            // manufacturer, product and build ID; it is computed only while no device info is
            // stored.
            String deviceInfo = String.format("%s %s %s %s %s %s",
                    Build.BRAND,
                    Build.MODEL,
                    Build.DEVICE,
                    Build.MANUFACTURER,
                    Build.PRODUCT,
                    Build.ID
            );

            Log.i(TAG, String.format("storeDeviceInfoToPrefs() deviceInfo: %s", deviceInfo));

            getPreferenceManager().setDeviceInfo(deviceInfo);
        }
    }
}
