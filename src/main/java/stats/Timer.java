package stats;

/**
 * A stats timer of a camera stats holder (FaceDetectStats keeps one; it reads nothing from it yet).
 */
public class Timer {
}
