package app.usbprinter;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import com.melvetor.bg.UsbPrinterManager;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;

/**
 * The USB printer channel as the Flutter host registers it: with no USB printer found by the
 * printer manager, a print is refused with "not inited", and a call without text answers false.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UsbPrinterPluginTest {

    private static Object call(FlutterEngine engine, String method, Object args) {
        final Object[] answer = new Object[1];
        engine.getDartExecutor().dispatchMethodCall("com.xunmeng.tms/flutter_usb_printer", method, args,
                new MethodChannel.Result() {
                    @Override
                    public void success(Object result) {
                        answer[0] = result;
                    }

                    @Override
                    public void error(String code, String message, Object details) {
                        answer[0] = "error:" + message;
                    }

                    @Override
                    public void notImplemented() {
                        answer[0] = "notImplemented";
                    }
                });
        return answer[0];
    }

    @Test
    public void printWithoutAPrinterIsRefused() {
        Application app = RuntimeEnvironment.getApplication();
        // the host brings the printer manager up; this machine has no USB printer
        UsbPrinterManager.getInstance().init(app);
        FlutterEngine engine = new FlutterEngine(app);
        UsbPrinterPlugin.register(null, engine.getDartExecutor());

        assertEquals("error:not inited", call(engine, "print", Collections.singletonMap("text", "hello")));
        assertEquals(false, call(engine, "print", Collections.emptyMap()));
        assertEquals(-1, UsbPrinterManager.getInstance().print("x".getBytes()));
    }
}
