/*
 * Shows a centered, fixed-width dialog asking the user to turn on GPS, with a title and scrollable
 * content supplied by the caller. A remote-config flow-control check on "location.gps_force_open"
 * selects forced mode. In forced mode the cancel button and its divider are hidden, and neither
 * back nor an outside touch closes the dialog. The show, each confirm click and each cancel click
 * are reported under the "location_gps_force_open" event along with the forced flag. Confirm
 * notifies the listener set through setListener, and cancel dismisses the dialog.
 */
package app.permission.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import xmg.mobilebase.rom_utils.ScreenUtil;
import com.melvetor.bg.helper.report.ReportMarmotHelper;
import com.melvetor.bg.mbasic.logger.Log;
import com.melvetor.bg.mbasic.moduleapi.ModuleApi;
import com.melvetor.bg.mbasic.remoteconfig.RemoteConfigApi;
import com.melvetor.bg.R;

import java.util.HashMap;
import java.util.Map;

public class GpsPermissionDialog extends Dialog {

    private ConfirmListener listener;

    public GpsPermissionDialog(Context context, String title, String content) {
        super(context);
        // The flow-control flag is read once, here at construction, so a later remote-config
        // change does not alter a dialog that already exists.
        initViews(context, title, content, "去开启", ModuleApi.get(RemoteConfigApi.class).isFlowControl("location.gps_force_open", true));
    }

    private void initViews(Context context, String title, String content, String positiveButtonText,
                           boolean isForceOpenGPS) {
        Log.d("GPSPermissionDialog", "init");
        View view = LayoutInflater.from(context).inflate(
                2131492934, null);
        setContentView(view);
        final TextView positiveButton = view.findViewById(2131296476);
        final TextView negativeButton = view.findViewById(2131296475);
        final View split = view.findViewById(2131296478);
        final TextView tvTitle = view.findViewById(2131296479);
        final TextView tvContent = view.findViewById(2131296477);
        final ImageView icon = view.findViewById(R.id.icon);
        tvTitle.setText(title);
        tvContent.setMovementMethod(ScrollingMovementMethod.getInstance());
        tvContent.setText(content);
        // One map is shared by the show report and both click handlers. Each click overwrites
        // gpsDialogClick before reporting, while forceOpenFlow keeps the value chosen at
        // construction, for example "true" in forced mode.
        Map<String, String> params = new HashMap<>();
        params.put("forceOpenFlow", "" + isForceOpenGPS);
        params.put("gpsDialogClick", "show");
        ReportMarmotHelper.newMarmot2("location_gps_force_open").tag("gpsForceOpen").extras(params).report();


        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                params.put("gpsDialogClick", "confirmButton");
                ReportMarmotHelper.newMarmot2("location_gps_force_open").tag("gpsForceOpen").extras(params).report();

                // The dialog is not dismissed on confirm. Closing it is left to the listener, and
                // with no listener set the click only reports.
                if (listener != null) {
                    listener.onConfirm();
                }
            }
        });

        negativeButton.setOnClickListener(v -> onCancelClick(params, v));

        Window window = getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.gravity = Gravity.CENTER;
        // The width is 300 dp converted to pixels for the current screen, and the default window
        // background is replaced with a transparent one.
        layoutParams.width = ScreenUtil.dpToPx(300.0F);
        window.setAttributes(layoutParams);
        window.setBackgroundDrawableResource(android.R.color.transparent);

        if (isForceOpenGPS) {
            negativeButton.setVisibility(View.GONE);
            split.setVisibility(View.GONE);
            setCancelable(false);
            setCanceledOnTouchOutside(false);
        } else {
            setCancelable(true);
            setCanceledOnTouchOutside(true);
            negativeButton.setVisibility(View.VISIBLE);
            split.setVisibility(View.VISIBLE);
        }
    }

    private void onCancelClick(Map<String, String> params, View v) {
        params.put("gpsDialogClick", "cancelButton");
        ReportMarmotHelper.newMarmot2("location_gps_force_open").tag("gpsForceOpen").extras(params).report();
        Log.d("GPSPermissionDialog", "dismiss with cancelButton");
        dismiss();
    }

    public void setListener(ConfirmListener listener) {
        this.listener = listener;
    }

    public interface ConfirmListener {
        void onConfirm();
    }
}
