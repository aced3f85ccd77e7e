// Stand-in for CameraX (androidx.camera, served on Google's repository only, not here): view.PreviewView, the view that shows the
// camera preview (here an empty FrameLayout: nothing is drawn). Its view port and metering points follow its size.
package androidx.camera.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Rational;
import android.widget.FrameLayout;

import androidx.camera.core.MeteringPointFactory;
import androidx.camera.core.Preview;
import androidx.camera.core.ViewPort;

public class PreviewView extends FrameLayout {
    public enum ImplementationMode {
        PERFORMANCE,
        COMPATIBLE
    }

    private ImplementationMode implementationMode = ImplementationMode.PERFORMANCE;
    private final Preview.SurfaceProvider surfaceProvider = new Preview.SurfaceProvider() {
    };

    public PreviewView(Context context) {
        this(context, null);
    }

    public PreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImplementationMode(ImplementationMode implementationMode) {
        this.implementationMode = implementationMode;
    }

    public ImplementationMode getImplementationMode() {
        return implementationMode;
    }

    public Preview.SurfaceProvider getSurfaceProvider() {
        return surfaceProvider;
    }

    /** Null until the view is on a display and has a size. */
    public ViewPort getViewPort() {
        if (getDisplay() == null || getWidth() == 0 || getHeight() == 0) {
            return null;
        }
        return new ViewPort.Builder(new Rational(getWidth(), getHeight()), getDisplay().getRotation()).build();
    }

    public MeteringPointFactory getMeteringPointFactory() {
        return new MeteringPointFactory() {
            @Override
            protected float[] convertPoint(float x, float y) {
                float width = Math.max(getWidth(), 1);
                float height = Math.max(getHeight(), 1);
                return new float[]{Math.min(Math.max(x / width, 0f), 1f), Math.min(Math.max(y / height, 0f), 1f)};
            }
        };
    }
}
