/*
 * Static logging facade that routes each entry through one swappable LogImp. Until init succeeds,
 * that LogImp is a built-in logcat-only implementation. It starts at LEVEL_NONE and so prints
 * nothing. init loads the native library through Xlog, opens the file appender and installs an
 * Xlog instance. Each public v/d/i/w/e/f overload funnels into a logX method, which checks the
 * current level, builds the final text (formatting args, or joining a message with a stack trace)
 * and hands it to the LogImp. Space operations append the per-process suffix held in
 * xlogSpacesuffix, which init sets from the process name.
 */
package xmg.mobilebase.mars.xlog;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.util.Formatter;
import java.util.MissingFormatArgumentException;

/**
 * 业务上直接使用的日志工具类
 *
 * 未初始化xlog时使用只输出到logcat的debugLog
 */
public class PLog
{
	private final static String TAG = "Xmg.PLog";
	/**
	 * A message is emitted when the current level is at or below the message's level. LEVEL_ALL
	 * and LEVEL_VERBOSE therefore share 0, and LEVEL_NONE (6) sits above LEVEL_FATAL (5) and
	 * silences everything. Example: at LEVEL_WARNING (3), d (1) is dropped and e (4) passes.
	 */
	public static final int LEVEL_ALL = 0;
	public static final int LEVEL_VERBOSE = 0;
	public static final int LEVEL_DEBUG = 1;
	public static final int LEVEL_INFO = 2;
	public static final int LEVEL_WARNING = 3;
	public static final int LEVEL_ERROR = 4;
	public static final int LEVEL_FATAL = 5;
	public static final int LEVEL_NONE = 6;

	/**
	 * When true, a format failure in the formatted logX methods and in printErrStackTrace throws
	 * MissingFormatArgumentException instead of logging an empty message; set through setIsDebug.
	 */
	static boolean isDebug ;
	/**
	 * 进程名：文件名后缀
	 * _main 为主进程
	 */
	@NonNull
	public static String xlogSpacesuffix = "_main";

	/**
	 * Fallback in use before init. It forwards only the tag and text to android.util.Log and
	 * ignores the other arguments. File and space operations do nothing.
	 */
	private static LogImp debugLog = new LogImp() {
		// Starts at LEVEL_NONE, so PLog's own level checks drop every entry until setLevel lowers
		// it.
		private int level = LEVEL_NONE;
		@Override
		public void setLogToLogcat(boolean bLog2Logcat) {
		}

		@Override
		public void setLevel(int level) {
			this.level = level;
		}

		@Override
		public int getLogLevelImpl() {
			return this.level;
		}

		@Override
		public void logV(@NonNull String kvs, @NonNull String tag, @NonNull String tname, @NonNull String funcName, int threadId, int logType, long pid, long time, @NonNull String log) {
			// Repeats PLog's level check, so entries reaching this implementation directly are
			// filtered the same way.
			if(level <= LEVEL_VERBOSE) {
				Log.v(tag, log);
			}
		}

		@Override
		public void logD(@NonNull String kvs, @NonNull String tag, @NonNull String tname, @NonNull String funcName, int threadId, int logType, long pid, long time, @NonNull String log) {
			if(level <= LEVEL_DEBUG) {
				Log.d(tag, log);
			}
		}

		@Override
		public void logI(@NonNull String kvs, @NonNull String tag, @NonNull String tname, @NonNull String funcName, int threadId, int logType, long pid, long time, @NonNull String log) {
			if(level <= LEVEL_INFO) {
				Log.i(tag, log);
			}
		}

		@Override
		public void logW(@NonNull String kvs, @NonNull String tag, @NonNull String tname, @NonNull String funcName, int threadId, int logType, long pid, long time, @NonNull String log) {
			if(level <= LEVEL_WARNING) {
				Log.w(tag, log);
			}
		}

		@Override
		public void logE(@NonNull String kvs, @NonNull String tag, @NonNull String tname, @NonNull String funcName, int threadId, int logType, long pid, long time, @NonNull String log) {
			if(level <= LEVEL_ERROR) {
				Log.e(tag, log);
			}
		}

		@Override
		public void logF(@NonNull String kvs, @NonNull String tag, @NonNull String tname, @NonNull String funcName, int threadId, int logType, long pid, long time, @NonNull String log) {
			// Fatal entries go to logcat at error priority.
			if(level <= LEVEL_FATAL) {
				Log.e(tag, log);
			}
		}

		@Override
		public void appenderFlushImpl(boolean sync) {
		}

		@Override
		public void appenderCloseImpl() {
		}

		@Override
		public void appenderDelOldFilesImpl(int fileLiveDays) {
		}

		@Override
		public void OnCreateXlogSpace(@NonNull String tag) {
		}

		@Override
		public void OnDestroyXlogSpace() {
		}


		@Nullable
		@Override
		public String[] GetXlogSpaceFilePathBySpaceName(@NonNull String tag) {
			// Without the native logger there are no spaces, so callers get null paths before
			// init.
			return null;
		}

		@Override
		public void FlushXlogSpace(@NonNull String tag) {
		}

		@Override
		public void CleanXlogSpace(@NonNull String tag) {

		}

		@Override
		public void AppendLogToXlogSpace(@Nullable String tag, @Nullable String log) {

		}
	};
	/**
	 * Current implementation, replaced by init on success or by setLogImp. The logging entry
	 * points, setLevel, setLogToLocat, appenderClose and appenderFlush return quietly when it is
	 * null.
	 */
	private static LogImp logImp = debugLog;

	/**
	 * Device description built lazily and empty until getSysInfo first runs. It is volatile so the
	 * unlocked read in getSysInfo sees the value written under the class lock.
	 */
	private static volatile String SYS_INFO = "";

	public static int RET_NOT_START = -4;//这个错误码用来代表可能还没有进行xlog初始化
	public static int RET_NATIVE_ERR = -3; //错误码 代表 native错误
	public static int RET_LOAD_LIB_FAILED = -2; // 错误码 loadLibrary失败
	public static int RET_PROCESS_NULL = -1;    //错误码 尝试开启xlog时 参数processName==null
	public static int RET_LOAD_LIB_SUCCESS = 0; //成功
	public static int RET_LOAD_LIB_AGAIN = 1;   //之前已经加载成功 返回

	/**
	 * Result of the most recent init call; it stays RET_NOT_START until init is called.
	 */
	private static int xlogInitStatus = RET_NOT_START;
	/**
	 * 公钥默认值
	 */
	private static String PUBLIC_KEY = "f71d2229cd0a0732bc1fcfeb40d9d83dbb0f77f35bdee99969d67ee9b8ad148e6b63533ab1bd0933dbb3d3844abc4b33ed071a56529284b34f9c31eb1e341b3a";

	/**
	 * Set by init to cache_path once the appender has opened; logFileTotalSize returns 0 while it
	 * is empty.
	 */
	public static String cacheLogPath="";

	/**
	 * Contract that both debugLog and Xlog fill. The shown callers always pass empty filename and
	 * func_name, 0 for line and -1 for level, timeval and maintid, so only kvs, tag and log carry
	 * data from this class.
	 */
	public interface LogImp {

		void logV(@NonNull String kvs, @NonNull String tag, @NonNull String filename, @NonNull String func_name, int line, int level, long timeval, long maintid, @NonNull String log);

		void logD(@NonNull String kvs, @NonNull String tag, @NonNull String filename, @NonNull String func_name, int line, int level, long timeval, long maintid, @NonNull String log);

		void logI(@NonNull String kvs, @NonNull String tag, @NonNull String filename, @NonNull String func_name, int line, int level, long timeval, long maintid, @NonNull String log);

		void logW(@NonNull String kvs, @NonNull String tag, @NonNull String filename, @NonNull String func_name, int line, int level, long timeval, long maintid, @NonNull String log);

		void logE(@NonNull String kvs, @NonNull String tag, @NonNull String filename, @NonNull String func_name, int line, int level, long timeval, long maintid, @NonNull String log);

		void logF(@NonNull String kvs, @NonNull String tag, @NonNull String filename, @NonNull String func_name, int line, int level, long timeval, long maintid, @NonNull String log);

		void setLogToLogcat(boolean enable);

		void setLevel(int level);

		int getLogLevelImpl();

		void appenderFlushImpl(boolean isSync);

		void appenderCloseImpl();

		void appenderDelOldFilesImpl(int fileLiveDays);

		void OnCreateXlogSpace(@NonNull String tag);

		void OnDestroyXlogSpace();

		@Nullable
		String[] GetXlogSpaceFilePathBySpaceName(@NonNull String tag);

		void FlushXlogSpace(@NonNull String tag);

		void CleanXlogSpace(@NonNull String tag);

		void AppendLogToXlogSpace(@Nullable String tag, @Nullable String log);
	}
	/**
	 * xlog初始化失败 logImp 为debugLog
	 */
	public static void setLogImp(@Nullable LogImp log) {
		// null is accepted: the logging and level methods then do nothing, and getLogLevel reports
		// LEVEL_NONE.
		logImp = log;
	}

	/**
	 * 根据空间名（加当前进程后缀）获取该XLOG空间的文件路径
	 */
	@Nullable
	public static String[] GetXlogSpaceFilePathBySpaceName(@Nullable String name){
		// Appends xlogSpacesuffix as it stands: "_main" before init, then the suffix derived from
		// the processName given to init. A null name gives "null" plus the suffix, by Java string
		// concatenation.
		return logImp.GetXlogSpaceFilePathBySpaceName(name + xlogSpacesuffix);
	}

	/**
	 * 根据进程名得到后缀，获取该进程下XLOG空间的文件路径
	 */
	@Nullable
	public static String[] GetXlogSpaceFilePathBySpaceName(@NonNull String processName, @NonNull String name){
		// Uses the suffix derived from the given processName rather than the current one, so
		// another process's space can be looked up. Example: processName "com.app:push" with name
		// "net" asks for "net_push".
		return logImp.GetXlogSpaceFilePathBySpaceName(name + getSpaceFilesuffix(processName));
	}

	/**
	 * 设置混合写文件的后缀
	 */
	public static void setSpaceSuffix(@Nullable String processName){
		if(processName != null) {
			// A null name leaves the previous suffix in place; any other value, including an empty
			// string, is stored as is.
			xlogSpacesuffix = processName;
		}
	}

	/**
	 * 关闭日志写文件功能
	 */
	public static void appenderClose() {
		if (logImp != null) {
			logImp.appenderCloseImpl();
		}
	}

	/**
	 * 调用Logimp接口使log 写到文件
	 * @param isSync 是否同步flush
	 */
	public static void appenderFlush(boolean isSync) {
		if (logImp != null) {
			logImp.appenderFlushImpl(isSync);
		}
	}

	/**
	 * 调用Xlog 删除指定时间前的日志文件
	 */
	public static void appenderDelOldFilesImpl(int fileLiveDays) {
		// Passes 0 as the second argument, whereas setDefaultKeepDays passes the day count for
		// both.
		Xlog.appenderDelOldFilesImpl(fileLiveDays, 0);
	}

	/**
	 * 是否开启了xlog的优化
	 */
	public static boolean appenderOptimizeEnable(){
		return Xlog.appenderOptimizeEnableImpl();
	}

	/**
	 * 调用Logimp接口 销毁一个XLOG空间
	 */
	public static void OnDestroyXlogSpace() {
		logImp.OnDestroyXlogSpace();
	}

	/**
	 * 调用Logimp接口 在这个XLOG空间刷新并写到文件
	 */
	public static void FlushXlogSpace(@Nullable String tag) {
		// Example: tag "net" with suffix "_push" flushes space "net_push"; before init the
		// fallback ignores the call.
		logImp.FlushXlogSpace(tag + xlogSpacesuffix);
	}

	/**
	 * 调用Logimp接口 清理这个XLOG空间
	 */
	public static void CleanXlogSpace(@Nullable String tag) {
		logImp.CleanXlogSpace(tag + xlogSpacesuffix);

	}

	/**
	 * 调用Logimp接口 在这个XLOG空间直接写入日志内容
	 */
	public static void AppendLogToXlogSpace(@Nullable String tag, @Nullable String log) {
		logImp.AppendLogToXlogSpace(tag + xlogSpacesuffix, log);
	}

	@Nullable
	public static LogImp getImpl() {
		return logImp;
	}

	public static int getXlogInitStatus() {
		return xlogInitStatus;
	}
	//使用默认的公钥 对Xlog初始化
	public static int initWithDefaultPublicKey(@NonNull Context context, @Nullable String processName, boolean enable, int maxFileSize, int compressMode, @NonNull String cache_path, @NonNull String log_dir, boolean buildcodeDebug) {
		// Same as init with the built-in default key; buildcodeDebug becomes the useLogcatForDebug
		// flag.
		return init(context, processName, enable, maxFileSize, compressMode, cache_path,  log_dir,  buildcodeDebug, PUBLIC_KEY);
	}
	/**
	 * xlog初始化
	 */
	public static int init(@NonNull Context context, @Nullable String processName, boolean enable, int maxFileSize, int compressMode, @NonNull String cache_path, @NonNull String log_dir, boolean useLogcatForDebug, @Nullable String pubkey) {
		// Checked first, so a null name fails even when the library is already loaded.
		if(null == processName){
			Log.i(TAG, "openXlog get processName is fail");
			return xlogInitStatus = RET_PROCESS_NULL;
		}
		// A repeat call after a successful library load returns RET_LOAD_LIB_AGAIN without
		// reopening the appender or changing logImp or the suffix.
		if(Xlog.hasLoadLib()) {
			Log.i(TAG, "Xlog loadLib before, return now");
			return xlogInitStatus = RET_LOAD_LIB_AGAIN;
		}else if(!Xlog.tryLoadLibrary(context)){
			Log.e(TAG, "Xlog has loadLibrary failed");
			return xlogInitStatus = RET_LOAD_LIB_FAILED;
		}
		// Any Throwable from the native open or from building the Xlog instance yields
		// RET_NATIVE_ERR. Steps after the failing one don't run, so a failure before setLogImp
		// leaves the previous implementation in place.
		try {
			Xlog.appenderOpenImpl(maxFileSize,compressMode, cache_path, log_dir, pubkey);
			// Recorded only after appenderOpenImpl returns, so logFileTotalSize measures a
			// directory the appender has opened.
			cacheLogPath = cache_path;
			LogImp logImp = new Xlog(new PLogDebugCheck(context, enable));
			logImp.setLogToLogcat(useLogcatForDebug);
			// The space is created under the cache_path name before the instance becomes visible
			// to other callers through setLogImp.
			logImp.OnCreateXlogSpace(cache_path);
			PLog.setLogImp(logImp);
			// From here on, xlogSpacesuffix is the "_xxx" form that getSpaceFilesuffix derives
			// from processName.
			PLog.setSpaceSuffix(getSpaceFilesuffix(processName));
		}catch (Throwable e){
			e.printStackTrace();
			return xlogInitStatus = RET_NATIVE_ERR;
		}
		return xlogInitStatus = RET_LOAD_LIB_SUCCESS;
	}

	/**
	 * 输出verbose级别日志
	 * @param tag	指定TAG
	 * @param log	要输出的log内容
	 */
	public static void v(@NonNull String tag, @NonNull String log) {
		// originId "v" marks this entry point. The trailing null binds to the Object[] parameter,
		// so no formatting is attempted and a '%' in log stays literal.
		PLog.logV(tag, log, "v", null);
	}

	/**
	 * 输出debug级别日志
	 * @param tag	指定TAG
	 * @param log	要输出的log内容
	 */
	public static void d(@NonNull String tag, @NonNull String log) {
		PLog.logD(tag, log, "d", null);
	}

	/**
	 * 输出info级别日志
	 * @param tag	指定TAG
	 * @param log	要输出的log内容
	 */
	public static void i(@NonNull String tag, @NonNull String log) {
		PLog.logI(tag, log, "i", null);
	}

	/**
	 * 输出warning级别日志
	 * @param tag	指定TAG
	 * @param log	要输出的log内容
	 */
	public static void w(@NonNull String tag, @NonNull String log) {
		PLog.logW(tag, log, "w", null);
	}

	/**
	 * 输出error级别日志
	 * @param tag	指定TAG
	 * @param log	要输出的log内容
	 */
	public static void e(@NonNull String tag, @NonNull String log) {
		PLog.logE(tag, log, "e", null);
	}

	/**
	 * 输出fatal级别日志
	 * @param tag	指定TAG
	 * @param log	要输出的log内容
	 */
	public static void f(@NonNull String tag, @NonNull String log) {
		PLog.logF(tag, log, "f", null);
	}

	/**
	 * 输出verbose级别日志
	 * @param tag	指定TAG
	 * @param log	要输出的log内容（格式串）
	 * @param args	格式化参数
	 */
	public static void v(@NonNull String tag, @NonNull String log, @Nullable Object... args) {
		// An empty args array also skips formatting. Example: ("T", "%d%%", 50) logs "50%", and
		// ("T", "50%") with no args logs "50%" as well because format is never called.
		PLog.logV(tag, log, "v-a", args);
	}
	/**
	 * 输出debug级别日志
	 * @param tag	指定TAG
	 * @param log	要输出的log内容（格式串）
	 * @param args	格式化参数
	 */
	public static void d(@NonNull String tag, @NonNull String log, @Nullable Object... args) {
		PLog.logD(tag, log, "d-a", args);
	}

	/**
	 * 输出info级别日志
	 * @param tag	指定TAG
	 * @param log	要输出的log内容（格式串）
	 * @param args	格式化参数
	 */
	public static void i(@NonNull String tag, @NonNull String log, @Nullable Object... args) {
		PLog.logI(tag, log, "i-a", args);
	}

	/**
	 * 输出warning级别日志
	 * @param tag	指定TAG
	 * @param log	要输出的log内容（格式串）
	 * @param args	格式化参数
	 */
	public static void w(@NonNull String tag, @NonNull String log, @Nullable Object... args) {
		PLog.logW(tag, log, "w-a", args);
	}

	/**
	 * 输出error级别日志
	 * @param tag	指定TAG
	 * @param log	要输出的log内容（格式串）
	 * @param args	格式化参数
	 */
	public static void e(@NonNull String tag, @NonNull String log, @Nullable Object... args) {
		PLog.logE(tag, log, "e-a", args);
	}

	/**
	 * 输出fatal级别日志
	 * @param tag	指定TAG
	 * @param log	要输出的log内容（格式串）
	 * @param args	格式化参数
	 */
	public static void f(@NonNull String tag, @NonNull String log, @Nullable Object... args) {
		PLog.logF(tag, log, "f-a", args);
	}

	/**
	 * 输出异常堆栈（verbose级别）
	 * @param tag	指定TAG
	 * @param e	要输出堆栈的异常
	 */
	public static void v(@Nullable String tag, @Nullable Throwable e) {
		// Sends a null message, so the text is the stack trace alone; a null e makes logV return
		// without logging.
		PLog.logV(tag, null, e, "vt");
	}

	/**
	 * 输出异常堆栈（debug级别）
	 * @param tag	指定TAG
	 * @param e	要输出堆栈的异常
	 */
	public static void d(@Nullable String tag, @Nullable Throwable e) {
		PLog.logD(tag, null, e, "dt");
	}

	/**
	 * 输出异常堆栈（info级别）
	 * @param tag	指定TAG
	 * @param e	要输出堆栈的异常
	 */
	public static void i(@Nullable String tag, @Nullable Throwable e) {
		PLog.logI(tag, null, e, "it");
	}

	/**
	 * 输出异常堆栈（warning级别）
	 * @param tag	指定TAG
	 * @param e	要输出堆栈的异常
	 */
	public static void w(@Nullable String tag, @Nullable Throwable e) {
		PLog.logW(tag, null, e, "wt");
	}

	/**
	 * 输出异常堆栈（error级别）
	 * @param tag	指定TAG
	 * @param e	要输出堆栈的异常
	 */
	public static void e(@Nullable String tag, @Nullable Throwable e) {
		PLog.logE(tag, null, e, "et");
	}

	/**
	 * 输出日志及异常堆栈（verbose级别）
	 * @param tag	指定TAG
	 * @param log	要输出的log内容
	 * @param th	要输出堆栈的异常
	 */
	public static void v(@Nullable String tag, @Nullable String log, @Nullable Throwable th) {
		// Message and stack trace are joined by getLogStr with a newline when both are non-empty.
		PLog.logV(tag, log, th, "vmt");
	}

	/**
	 * 输出日志及异常堆栈（debug级别）
	 * @param tag	指定TAG
	 * @param log	要输出的log内容
	 * @param th	要输出堆栈的异常
	 */
	public static void d(@Nullable String tag, @Nullable String log, @Nullable Throwable th) {
		PLog.logD(tag, log, th, "dmt");
	}

	/**
	 * 输出日志及异常堆栈（info级别）
	 * @param tag	指定TAG
	 * @param log	要输出的log内容
	 * @param th	要输出堆栈的异常
	 */
	public static void i(@Nullable String tag, @Nullable String log, @Nullable Throwable th) {
		PLog.logI(tag, log, th, "imt");
	}

	/**
	 * 输出日志及异常堆栈（warning级别）
	 * @param tag	指定TAG
	 * @param log	要输出的log内容
	 * @param th	要输出堆栈的异常
	 */
	public static void w(@Nullable String tag, @Nullable String log, @Nullable Throwable th) {
		PLog.logW(tag, log, th, "wmt");
	}

	/**
	 * 输出日志及异常堆栈（error级别）
	 * @param tag	指定TAG
	 * @param log	要输出的log内容
	 * @param th	要输出堆栈的异常
	 */
	public static void e(@Nullable String tag, @Nullable String log, @Nullable Throwable th) {
		PLog.logE(tag, log, th, "emt");
	}

	/**
	 * 输出verbose级别日志
	 * @param tag	指定TAG
	 * @param log	要输出的log内容
	 * @param originId	本条log的标识
	 */
	public static void logV(@NonNull String tag, @NonNull String log, @Nullable String originId) {
		// The cast passes null as the array itself rather than as a one-element array, so the text
		// goes through unformatted.
		PLog.logV(tag, log, originId, (Object[]) null);
	}

	/**
	 * 输出debug级别日志
	 * @param tag	指定TAG
	 * @param log	要输出的log内容
	 * @param originId	本条log的标识
	 */
	public static void logD(@NonNull String tag, @NonNull String log, @Nullable String originId) {
		PLog.logD(tag, log, originId, (Object[]) null);
	}

	/**
	 * 输出info级别日志
	 * @param tag	指定TAG
	 * @param log	要输出的log内容
	 * @param originId	本条log的标识
	 */
	public static void logI(@NonNull String tag, @NonNull String log, @Nullable String originId) {
		PLog.logI(tag, log, originId, (Object[]) null);
	}
	/**
	 * 输出warning级别日志
	 * @param tag	指定TAG
	 * @param log	要输出的log内容
	 * @param originId	本条log的标识
	 */
	public static void logW(@NonNull String tag, @NonNull String log, @Nullable String originId) {
		PLog.logW(tag, log, originId, (Object[]) null);
	}

	/**
	 * 输出error级别日志
	 * @param tag	指定TAG
	 * @param log	要输出的log内容
	 * @param originId	本条log的标识
	 */
	public static void logE(@NonNull String tag, @NonNull String log, @Nullable String originId) {
		PLog.logE(tag, log, originId, (Object[]) null);
	}

	/**
	 * 输出fatal级别日志
	 * @param tag	指定TAG
	 * @param log	要输出的log内容
	 * @param originId	本条log的标识
	 */
	public static void logF(@NonNull String tag, @NonNull String log, @Nullable String originId) {
		PLog.logF(tag, log, originId, (Object[]) null);
	}

	public static void logV(@Nullable String tag, @Nullable Throwable th, @Nullable String originId) {
		// The Throwable goes in with a null message, so only its stack trace is logged.
		PLog.logV(tag, null, th, originId);
	}

	public static void logD(@Nullable String tag, @Nullable Throwable th, @Nullable String originId) {
		PLog.logD(tag, null, th, originId);
	}

	public static void logI(@Nullable String tag, @Nullable Throwable th, @Nullable String originId) {
		PLog.logI(tag, null, th, originId);
	}

	public static void logW(@Nullable String tag, @Nullable Throwable th, @Nullable String originId) {
		PLog.logW(tag, null, th, originId);
	}

	public static void logE(@Nullable String tag, @Nullable Throwable th, @Nullable String originId) {
		PLog.logE(tag, null, th, originId);
	}

	public static void setLevel(int level) {
		// Written straight to logcat, so the change is visible even while the current
		// implementation is silenced.
		Log.w("Xmg.PLog","new log level: " + level);
		if(logImp != null) {
			logImp.setLevel(level);
		}
	}

	public static void setLogToLocat(boolean bLog2Logcat) {
		Log.w("Xmg.PLog","setLogToLocat: " + bLog2Logcat);
		if(logImp != null) {
			logImp.setLogToLogcat(bLog2Logcat);
		}
	}

	public static int getLogLevel() {
		if(null != logImp){
			return logImp.getLogLevelImpl();
		}else{
			// With no implementation nothing is emitted, which matches LEVEL_NONE.
			return LEVEL_NONE;
		}
	}

	public static void logV(@Nullable String tag, @Nullable String log, @Nullable Throwable th, @Nullable String originId) {
		// Returns early on a null tag, on a level above verbose, or when there is neither message
		// nor throwable, so getLogStr never sees both null here.
		if(null == tag || logImp==null || logImp.getLogLevelImpl()>LEVEL_VERBOSE || (null == log && null==th) ) {
			return;
		}
		String strT = null;
		if(null != th){
			// Log.getStackTraceString renders the full cause chain as one string.
			strT = Log.getStackTraceString(th);
		}
		String ret = getLogStr(log,strT);
		// originId+"" turns a null id into the string "null".
		logImp.logV(originId+"", tag, "", "", 0, -1, -1, -1, ret);
	}

	public static void logD(@Nullable String tag, @Nullable String log, @Nullable Throwable th, @Nullable String originId) {
		if(null == tag || logImp==null || logImp.getLogLevelImpl()>LEVEL_DEBUG || (null == log && null==th) ) {
			return;
		}
		String strT = null;
		if(null != th){
			strT = Log.getStackTraceString(th);
		}
		String ret = getLogStr(log,strT);
		logImp.logD(originId+"", tag, "", "", 0, -1, -1, -1, ret);
	}

	public static void logI(@Nullable String tag, @Nullable String log, @Nullable Throwable th, @Nullable String originId) {
		// Same gate as logV, at LEVEL_INFO; at LEVEL_WARNING, for example, this returns before the
		// stack trace is rendered.
		if(null == tag || logImp==null || logImp.getLogLevelImpl()>LEVEL_INFO || (null == log && null==th) ) {
			return;
		}
		String strT = null;
		if(null != th){
			strT = Log.getStackTraceString(th);
		}
		String ret = getLogStr(log,strT);
		logImp.logI(originId+"", tag, "", "", 0, -1, -1, -1, ret);
	}

	public static void logW(@Nullable String tag, @Nullable String log, @Nullable Throwable th, @Nullable String originId) {
		if(null == tag || logImp==null || logImp.getLogLevelImpl()>LEVEL_WARNING || (null == log && null==th) ) {
			return;
		}
		String strT = null;
		if(null != th){
			strT = Log.getStackTraceString(th);
		}
		String ret = getLogStr(log,strT);
		logImp.logW(originId+"", tag, "", "", 0, -1, -1, -1, ret);
	}

	public static void logE(@Nullable String tag, @Nullable String log, @Nullable Throwable th, @Nullable String originId) {
		if(null == tag || logImp==null || logImp.getLogLevelImpl()>LEVEL_ERROR || (null == log && null==th) ) {
			return;
		}
		String strT = null;
		if(null != th){
			strT = Log.getStackTraceString(th);
		}
		String ret = getLogStr(log,strT);
		logImp.logE(originId+"", tag, "", "", 0, -1, -1, -1, ret);
	}
	// 两者都非空时用换行连接，否则拼接非null部分
	@NonNull
	private static String getLogStr(@Nullable String log, @Nullable String stackTrace){
		// Example: ("boom", "trace") gives "boom\ntrace", ("", "trace") gives "trace" with no
		// leading newline, and ("boom", null) gives "boom".
		String ret;
		if (log != null && stackTrace!=null && !TextUtils.isEmpty(log) && !TextUtils.isEmpty(stackTrace)) {
			ret = log +"\n"+stackTrace;
		} else {
			ret = (log!=null?log:"")+(stackTrace!=null?stackTrace:"");
		}
		return ret;
	}


	public static void logV(@NonNull String tag, @NonNull String log, @Nullable String originId, @Nullable Object... args) {
		if(logImp == null || logImp.getLogLevelImpl()>LEVEL_VERBOSE) {
			return;
		}
		try {
			// A null or empty args array skips formatting, so a literal '%' in the text survives.
			if( args != null && args.length != 0) {
				log = format(log, args);
			}
		}catch (Exception e){
			// Any exception from format lands here, such as a missing argument or a bad
			// conversion. log still holds the raw pattern because the assignment never happened,
			// so the debug exception shows the pattern. Example: "id=%d" with args {"x"} fails the
			// conversion and, outside debug, logs an empty string.
			if (isDebug){
				throw new MissingFormatArgumentException("missing arguments,log:"+log);
			}
			log = "";
		}
		// Reached when a null pattern arrives with no args; the implementation then receives an
		// empty string.
		if(log == null) {
			log = "";
		}
		logImp.logV(originId+"", tag, "", "", 0, -1, -1, -1, log);
	}

	public static void logD(@NonNull String tag, @NonNull String log, @Nullable String originId, @Nullable Object... args) {
		if(logImp == null || logImp.getLogLevelImpl()>LEVEL_DEBUG) {
			return;
		}
		try {
			if( args != null && args.length != 0) {
				log = format(log, args);
			}
		}catch (Exception e){
			if (isDebug){
				throw new MissingFormatArgumentException("missing arguments,log:"+log);
			}
			log = "";
		}
		if(log == null) {
			log = "";
		}
		logImp.logD(originId+"", tag, "", "", 0, -1, -1, -1, log);

	}

	public static void logI(@NonNull String tag, @NonNull String log, @Nullable String originId, @Nullable Object... args) {
		if(logImp == null || logImp.getLogLevelImpl()>LEVEL_INFO) {
			return;
		}
		try {
			if( args != null && args.length != 0) {
				log = format(log, args);
			}
		}catch (Exception e){
			if (isDebug){
				throw new MissingFormatArgumentException("missing arguments,log:"+log);
			}
			log = "";
		}
		if(log == null) {
			log = "";
		}
		logImp.logI(originId+"", tag, "", "", 0, -1, -1, -1, log);

	}

	public static void logW(@NonNull String tag, @NonNull String log, @Nullable String originId, @Nullable Object... args) {
		if(logImp == null || logImp.getLogLevelImpl()>LEVEL_WARNING) {
			return;
		}
		try {
			if( args != null && args.length != 0) {
				log = format(log, args);
			}
		}catch (Exception e){
			if (isDebug){
				throw new MissingFormatArgumentException("missing arguments,log:"+log);
			}
			log = "";
		}
		if(log == null) {
			log = "";
		}
		logImp.logW(originId+"", tag, "", "", 0, -1, -1, -1, log);
	}

	public static void logE(@NonNull String tag, @NonNull String log, @Nullable String originId, @Nullable Object... args) {
		if(logImp == null || logImp.getLogLevelImpl()>LEVEL_ERROR) {
			return;
		}
		try {
			if( args != null && args.length != 0) {
				log = format(log, args);
			}
		}catch (Exception e){
			if (isDebug){
				throw new MissingFormatArgumentException("missing arguments,log:"+log);
			}
			log = "";
		}
		if(log == null) {
			log = "";
		}
		logImp.logE(originId+"", tag, "", "", 0, -1, -1, -1, log);
	}

	public static void logF(@NonNull String tag, @NonNull String log, @Nullable String originId, @Nullable Object... args) {
		if(logImp == null || logImp.getLogLevelImpl()>LEVEL_FATAL) {
			return;
		}
		try {
			if( args != null && args.length != 0) {
				log = format(log, args);
			}
		}catch (Exception e){
			if (isDebug){
				throw new MissingFormatArgumentException("missing arguments,log:"+log);
			}
			log = "";
		}
		logImp.logF(originId+"", tag, "", "", 0, -1, -1, -1, log);
	}

	/**
	 * @param t 可以为null，如果为null就仅仅打印日志
	 *
	 */
	public static void printErrStackTrace(@Nullable String tag, @Nullable Throwable t, @NonNull String log, @Nullable Object... args){
		printErrStackTrace(tag, t, log, "pest", args);
	}

	public static void printErrStackTrace(@Nullable String tag, @Nullable Throwable t, @NonNull String log, @Nullable String originId, @Nullable Object... args){
		// Gated at the error level and always written through logE, whatever originId says.
		if(logImp == null || logImp.getLogLevelImpl()>LEVEL_ERROR) {
			return;
		}
		try {
			if( args != null && args.length != 0) {
				log = format(log, args);
			}
		}catch (Exception e){
			if (isDebug){
				throw new MissingFormatArgumentException("missing arguments,log:"+log);
			}
			log = "";
		}
		log = log != null ? log : "";
		// Log.getStackTraceString returns an empty string for a null t, so the text is then the
		// message followed by two spaces.
		log += "  "+ Log.getStackTraceString(t);
		logImp.logE(originId+"", tag, "", "", 0, -1, -1, -1, log);
	}

	public static void setIsDebug(boolean debug){
		isDebug = debug;
	}

	public static void endTrace(@NonNull String type, boolean istrace){
		// Delegates to the PTrace singleton; no LogImp or level check is involved.
		PTrace.getInstance().end(type,istrace);
	}

	public static void trace(@NonNull String type, @NonNull String action, @NonNull String extra){
		// Also goes straight to PTrace, regardless of logImp or the current level.
		PTrace.getInstance().dot(type, action, extra);
	}
	/**
	 * Created on first use by getFormatter, which runs only when USE_THREAD_LOCAL_FORMATTER is
	 * true.
	 */
	@Nullable
	private static ThreadLocal<Formatter> formatters = null;
	private static String format(String format, Object... args) {
		// The flag defaults to false, so String.format builds a fresh Formatter per call; when
		// true, each thread reuses one Formatter.
		if (USE_THREAD_LOCAL_FORMATTER) {
			Formatter formatter = getFormatter();
			if (formatter != null) {
				Appendable start = formatter.out();
				// A Formatter built with no arguments writes into its own StringBuilder, which
				// keeps earlier output. Clearing it first stops a message from carrying the
				// previous one on the same thread.
				if (start instanceof StringBuilder) {
					((StringBuilder) start).setLength(0);
				}

				// format returns the same Formatter, and toString yields the builder's current
				// text.
				return formatter.format(format, args).toString();
			} else {
				return String.format(format, args);
			}
		}
			return String.format(format, args);
	}

	private static Formatter getFormatter(){
		if (formatters == null) {
			synchronized (PLog.class) {
				// Checked again inside the lock, so two threads racing through the first check
				// create a single ThreadLocal.
				if (formatters == null) {
					formatters = new ThreadLocal<Formatter>() {
						@Override
						protected  Formatter initialValue() {
							// Each thread gets its own Formatter on its first get, so an
							// instance's buffer is only touched by one thread.
							return new Formatter();
						}
					};
				}
			}
		}
		return formatters.get();
	}
	// 为true时复用每个线程的Formatter，否则使用String.format
	public static boolean USE_THREAD_LOCAL_FORMATTER = false;


	/**
	 * 设置日志文件保留时长
	 */
	public static void setDefaultKeepDays(int days){
		// The day count goes in as both arguments, unlike appenderDelOldFilesImpl, which passes 0
		// as the second.
		Xlog.appenderDelOldFilesImpl(days, days);
	}

	public static long logFileTotalSize(){
		long totalSize = 0;
		// Empty until init succeeds, so 0 is reported before that.
		if (TextUtils.isEmpty(cacheLogPath))
			return 0L;
		try {
			File dir = new File(cacheLogPath);
			// listFiles returns null when the path is not a readable directory, which leaves the
			// total at 0. Only regular files directly inside are summed, not the contents of
			// subdirectories.
			File[] files = dir.listFiles();
			if (files != null) {
				for (File file : files) {
					if (file.isFile())
						totalSize += file.length();
				}
			}
		}catch (Throwable e){
			// Reported through PLog itself; the sum reached so far is still returned.
			PLog.i(TAG,"logFileTotalSize failed:"+e.getMessage());
		}
		return totalSize;
	}

	@NonNull
	public static String getSpaceFilesuffix(@NonNull String processName) {
		// Takes the text after the first colon. Example: "com.app:push" gives "_push", "a:b:c"
		// gives "_b:c", and "com.app" or an empty name gives "_main".
		if(!TextUtils.isEmpty(processName) && processName.contains(":")) {
			return "_" + processName.substring(processName.indexOf(":") + 1);
		}else {
			return "_main";
		}
	}

	/**
	 * Synchronized, with the emptiness re-check, so concurrent first callers build the string only
	 * once.
	 */
	private static synchronized void makeSystemInfo() {
		if (TextUtils.isEmpty(SYS_INFO)) {
			StringBuilder sys_info_sb = new StringBuilder();
			try {
				sys_info_sb.append("VERSION.RELEASE").append(":[").append(Build.VERSION.RELEASE)
						.append("] VERSION.CODENAME:[").append(Build.VERSION.CODENAME)
						.append("] VERSION.INCREMENTAL:[").append(Build.VERSION.INCREMENTAL)
						.append("] BOARD:[").append(Build.BOARD)
						.append("] DEVICE:[").append(Build.DEVICE)
						.append("] DISPLAY:[").append(Build.DISPLAY)
						.append("] FINGERPRINT:[").append(Build.FINGERPRINT)
						.append("] HOST:[").append(Build.HOST)
						.append("] MANUFACTURER:[").append(Build.MANUFACTURER)
						.append("] MODEL:[").append(Build.MODEL)
						.append("] PRODUCT:[").append(Build.PRODUCT)
						.append("] TAGS:[").append(Build.TAGS)
						.append("] TYPE:[").append(Build.TYPE)
						.append("] USER:[").append(Build.USER)
						.append("]");
			} catch (Throwable t) {
				// A failure part way keeps whatever was appended so far, and that partial text
				// becomes SYS_INFO.
				t.printStackTrace();
			}
			SYS_INFO = sys_info_sb.toString();
		}
	}
	@NonNull
	public static String getSysInfo() {
		// Unlocked fast path; makeSystemInfo re-checks under the class lock before building.
		if (TextUtils.isEmpty(SYS_INFO)) {
			makeSystemInfo();
		}
		return SYS_INFO;
	}

}
