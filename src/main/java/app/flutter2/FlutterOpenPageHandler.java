/*
 * Lets Flutter code open native pages over a method channel and get a reply back. register binds a
 * handler, built around an ActivityStarter, to the channel. onMethodCall routes first by method
 * name and then by page name. Most pages are handed to the device feature object along with the
 * Result, so that object must send the reply. The photo page is started here, and its returned
 * Intent is turned into a reply by onPageResult.
 */
package app.flutter2;

import android.content.Intent;

import androidx.annotation.NonNull;

import app.activity.ActivityStarter;
import event.ClosePageEvent;
import event.PageEventBus;

import com.melvetor.bg.activity.FlutterMainActivity;
import com.melvetor.bg.devicefeatureapi.DeviceFeatureManager;
import com.melvetor.bg.face_recognition.takephotoidcard.TakePhotoIdCardActivity;
import com.melvetor.bg.flutterplugin.opennativepageforresult.OpenNativePageForResultResp;
import com.melvetor.bg.mbasic.logger.Log;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class FlutterOpenPageHandler implements MethodChannel.MethodCallHandler {
	@NonNull
	private final ActivityStarter engineHolder;

	public FlutterOpenPageHandler(@NonNull ActivityStarter engineHolder) {
		this.engineHolder = engineHolder;
	}

	/**
	 * When there is no messenger, nothing is registered and no error is raised.
	 */
	public static void register(@NonNull ActivityStarter engineHolder, BinaryMessenger binaryMessenger) {
		if (binaryMessenger == null) {
			return;
		}

		MethodChannel methodChannel = new MethodChannel(binaryMessenger, "com.xunmeng.tms/flutter_open_native_page_for_result");
		methodChannel.setMethodCallHandler(new FlutterOpenPageHandler(engineHolder));
	}

	@Override
	public void onMethodCall(@NonNull MethodCall methodCall, @NonNull MethodChannel.Result result) {
		// Each handled case returns, so only unmatched method names fall through to
		// notImplemented.
		switch (methodCall.method) {
			case "openPageForResult": {
				String pageName = methodCall.argument("openPageName");
				if (pageName == null) {
					Log.d("FlutterOpenNativePageForResult", "pageName is null");
					// A missing page name is sent through success with error code 3, not as a
					// channel error, so the Dart side always receives a response object.
					result.success(OpenNativePageForResultResp.error("pageName is empty", 3).result());
					return;
				}
				Log.d("FlutterOpenNativePageForResult", pageName);

				if ("ocrForIdCardPage".equals(pageName)) {
					DeviceFeatureManager.getInstance().getDeviceFeature().openIdCardOcrPage(engineHolder, methodCall, result);
				} else if ("arPage".equals(pageName)) {
					// no result is sent for this page
				} else if ("takePhotoIdCardPage".equals(pageName)) {
					Intent intent = new Intent(engineHolder.getActivity(), TakePhotoIdCardActivity.class);
					// The extra is the flutterOpenPageParams argument, or an empty string if the
					// call did not include it.
					intent.putExtra("tips", methodCall.hasArgument("flutterOpenPageParams") ? (String) methodCall.argument("flutterOpenPageParams") : "");
					// The cast and the launch are both inside the try, so either failing replies
					// with code 2 and the exception text. On success, the reply comes later from
					// the callback.
					try {
						((FlutterMainActivity) engineHolder.getActivity()).startActivityForResult(
								intent, (requestCode, resultCode, data) -> onPageResult(result, requestCode, resultCode, data));
					} catch (Exception e) {
						result.success(OpenNativePageForResultResp.error(e.toString(), 2).result());
					}
				} else if ("garraDorPage".equals(pageName)) {
					DeviceFeatureManager.getInstance().getDeviceFeature().openGarraDorPage(engineHolder, methodCall, result);
				} else {
					// An unknown page name uses the same code 3 as a missing one.
					result.success(OpenNativePageForResultResp.error("unknown pageName", 3).result());
				}
				return;
			}
			case "pictureOCRForResult": {
				DeviceFeatureManager.getInstance().getDeviceFeature().openPicOcrPage(engineHolder, methodCall, result);
				return;
			}
			case "closePage": {
				String pageName = methodCall.argument("pageName");
				// The reply is sent right after dispatching and does not wait for any page to
				// close.
				PageEventBus.getInstance().dispatch(new ClosePageEvent(pageName));
				result.success(null);
				return;
			}
			default:
		}

		result.notImplemented();
	}

	private static void onPageResult(MethodChannel.Result result, int requestCode, int resultCode, Intent intent) {
		// A null Intent is reported as a cancel with code 1. Otherwise the filePath extra decides
		// between success and code 99.
		if (intent == null) {
			result.success(OpenNativePageForResultResp.error("canceled", 1).result());
			return;
		}

		OpenNativePageForResultResp resp = null;
		String filePath = intent.getStringExtra("filePath");
		if (filePath != null) {
			Log.d("FlutterOpenNativePageForResult", filePath);
			resp = OpenNativePageForResultResp.success(filePath);
		} else {
			resp = OpenNativePageForResultResp.error("filePath is null", 99);
		}
		result.success(resp.result());
	}
}
