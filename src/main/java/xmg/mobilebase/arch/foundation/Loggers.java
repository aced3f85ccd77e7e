package xmg.mobilebase.arch.foundation;

import androidx.annotation.IntDef;
import androidx.annotation.Nullable;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import xmg.mobilebase.arch.foundation.function.Function;

/**
 * Entry point for tagged logging; the replace methods swap the output backend and the visibility
 * rule.
 */
@SuppressWarnings("unused")
public interface Loggers {

  String DEFAULT = "default";

  /**
   * Values 3 to 7 match the android.util.Log priorities, with WTF at ASSERT's 7. Source retention
   * makes this a lint-only check, so any int still compiles and reaches Logger and PrintPolicy.
   */
  @Retention(RetentionPolicy.SOURCE)
  @IntDef({DEBUG, INFO, WARN, ERROR, WTF})
  @interface Level {
  }

  /**
   * Priority constant for the println method; use Log.d.
   */
  public static final int DEBUG = 3;

  /**
   * Priority constant for the println method; use Log.i.
   */
  public static final int INFO = 4;

  /**
   * Priority constant for the println method; use Log.w.
   */
  public static final int WARN = 5;

  /**
   * Priority constant for the println method; use Log.e.
   */
  public static final int ERROR = 6;

  /**
   * Priority constant for the println method; use Log.wtf.
   */
  public static final int WTF = 7;

  /**
   *
   * @param tag tag of the logger.
   * @return tag logger using by param tag
   */
  TagLogger tag(@Nullable final String tag);

  /**
   * Logger that will be exposed by default.
   *
   * @return default tag logger
   */
  TagLogger defaultLog();

  /**
   * replace internal logger implement such as {@link android.util.Log#println(int, String, String)}
   *
   * @param impl lambda to make Logger's impl used in the tag logger.
   * @return this
   */
  Loggers replaceImpl(Function<Logger, Logger> impl);

  /**
   * replace internal print policy whether do print log when log be called.
   *
   * @param policy Function to make new policy instance by the old.
   * @return this
   */
  Loggers replacePrintPolicy(Function<PrintPolicy, PrintPolicy> policy);

  /**
   * Force set log visible.
   * @param anyway visible
   * @return this
   */
  Loggers setVisibleAnyway(boolean anyway);

  /**
   * Every method returns a TagLogger so calls can be chained.
   */
  interface TagLogger {

    TagLogger d(String format, Object... args);

    TagLogger d(@Nullable Object msg);

    TagLogger i(String format, Object... args);

    TagLogger i(@Nullable Object msg);

    TagLogger w(String format, Object... args);

    TagLogger w(@Nullable Object msg);

    TagLogger w(@Nullable Throwable e, String format, Object... args);

    TagLogger json(Object ojb);

    TagLogger json(int indent, Object obj);

    TagLogger e(String fmt, Object... args);

    TagLogger e(@Nullable Object msg);

    TagLogger e(@Nullable Throwable e, String fmt, Object... args);

    TagLogger wtf(String format, Object... args);

    TagLogger wtf(@Nullable Object msg);

    TagLogger wtf(@Nullable Throwable e, String format, Object... args);

  }

  /**
   * Decides per level whether a call prints; replacePrintPolicy builds the new policy from the old
   * one.
   */
  interface PrintPolicy {

    boolean visible(@Level int level);

  }

  /**
   * Swapped in through replaceImpl, whose function receives the current Logger and may wrap and
   * delegate to it.
   */
  interface Logger {
    int log(@Level int level, @Nullable Throwable throwable, String tag, String format
        , Object... args);
  }

}
