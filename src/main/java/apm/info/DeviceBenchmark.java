/*
 * Stores the device benchmark level as the name of an empty marker file under deviceInfo in the
 * APM directory, so it survives restarts with no file body to read. Reading returns the first
 * matching name's level, or -1.
 */
package apm.info;

import android.text.TextUtils;

import java.io.File;

import xmg.mobilebase.apm.common.ApmLog;
import xmg.mobilebase.apm.common.ApmManager;
import app.safe.SafeIntParser;

public class DeviceBenchmark {
	public static int getDeviceBenchmarkLevel() {
		File file = new File(ApmManager.getInstance().getPapmDir(), "deviceInfo");
		if (!file.exists()) {
			return -1;
		} else {
			String[] fileList = file.list();
			if (fileList == null) {
				return -1;
			} else {
				try {
					String[] fileNames = fileList;
					int count = fileList.length;

					for(int index = 0; index < count; ++index) {
						String fileName = fileNames[index];
						if (!TextUtils.isEmpty(fileName) && fileName.startsWith("DeviceBenchmarkLevel_")) {
							// e.g. "DeviceBenchmarkLevel_3" splits into two parts and yields 3; a
							// zero, negative or unparsable suffix gives -1.
							String[] splitArr = fileName.split("_");
							if (splitArr != null && splitArr.length == 2) {
								int ret = SafeIntParser.parseInt(splitArr[1]);
								if (ret > 0) {
									return ret;
								}
							}
							// Only the first matching file is considered
							return -1;
						}
					}
				} catch (Throwable error) {
					ApmLog.error("Papm", "getDeviceBenchmarkLevelWithoutTimeCost error.", error);
				}

				return -1;
			}
		}
	}

	public static void saveDeviceBenchmarkLevel(int level) {
		File file = new File(ApmManager.getInstance().getPapmDir(), "deviceInfo" );
		// Saving -1 creates "DeviceBenchmarkLevel_-1", which the reader maps back to -1; the
		// folder is created first when missing.
		String fileName = "DeviceBenchmarkLevel_" + level;
		File deviceBenchmarkFile = new File(file, fileName);
		if (!deviceBenchmarkFile.exists()) {
			try {
				File dir = deviceBenchmarkFile.getParentFile();
				if (dir != null && !dir.exists()) {
					dir.mkdirs();
				}

				deviceBenchmarkFile.createNewFile();
			} catch (Exception error) {
				ApmLog.error("Papm", "saveDeviceBenchmarkLevelAsFile error", error);
			}
		}
	}
}
