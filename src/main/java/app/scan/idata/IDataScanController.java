/*
 * Wraps the scanner manager obtained from the Context as the "idata" system service, forwarding
 * typed reads and writes under fixed string keys and registering result callbacks. applySettings
 * and getSettings convert between a map of string values and the store's int, boolean and string
 * entries. Some map names are friendly aliases and others are the raw keys themselves. Listener
 * registration chooses between two callback interfaces through a reflection probe that runs once
 * per process. Scan-mode access and the key_save_image value choose between a legacy form and a
 * newer form through isLegacyApi, which repeats its reflection probe on every call.
 */
package app.scan.idata;

import android.content.Context;
import android.os.IDataScanListener;
import android.os.IScanListener;
import android.os.IScanListener3;
import android.util.Log;

import com.idata.IDataManager;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class IDataScanController {
   /**
    * Maps each caller's IDataScanListener to the adapter actually registered with the manager, so
    * a second addScanListener call for the same listener does nothing; every access shown
    * synchronizes on this map.
    */
   Map<IDataScanListener,Object> listenerMap = new HashMap<IDataScanListener, Object>();
    private IDataManager dataManager;
    private Context context;

    public IDataScanController(Context context) {
        this.context = context;
        // Every other method forwards through this manager, so it must be obtained before any
        // setter, getter or listener call.
        dataManager = (IDataManager) context.getSystemService("idata");
    }

    public void setBoolean(String key, boolean value) {
        dataManager.SetBooleanValue(key, value);
    }

    public boolean getBoolean(String key) {
        // A key that was never stored reads as false.
        return dataManager.GetBooleanValue(key, false);
    }

    public void setMultiDecodeEnabled(boolean enable) {
        // Writes the same key that applySettings and getSettings use for key_decode_multi_enable;
        // enableMultiDecode delegates here.
        dataManager.SetBooleanValue("key_decode_multi_enable", enable);
    }
    public void setBroadcast(int value){
        // Writes the int directly, while applySettings reaches the same key by parsing a string.
        dataManager.SetIntValue("key_broadcast", value);
    }

    public void setSaveImage(int value){
        // Always writes an int, whereas applySettings stores a boolean under this key when
        // isLegacyApi is true.
        dataManager.SetIntValue("key_save_image", value);
    }

    public void setScanKeyLock(boolean lock){
        dataManager.SetBooleanValue("key_lock_Scankey", lock);
   }

    public void addListener(IScanListener listener){
        // Registers the raw listener directly, bypassing listenerMap, so repeated calls are not
        // deduplicated the way addScanListener deduplicates.
        dataManager.registerScanListener(listener);
    }

    /**
     * 0 means the probe has not run, 3 means registerScanListener3 was found, and 1 means any
     * other outcome; being static, one probe result is shared by every instance.
     */
    private static int listenerType = 0;
    private static boolean detectListenerType(){
       if (listenerType == 0) {
           try {
               Class<?> cls = Class.forName("com.idata.IDataManager");
               // The method is looked up by its exact parameter type IScanListener3, and any
               // failure to find the class or method lands in the catch and selects type 1.
               Method method = cls.getMethod("registerScanListener3", new Class[]{IScanListener3.class});
               if (method != null) {
                   listenerType = 3;
               } else {
                   listenerType = 1;
               }
           }catch (Exception ex)
           {
               listenerType = 1;
           }
           // Logged only on the first probe, since later calls skip the whole block.
           Log.d("idata","mListenerType="+listenerType);
       }
       return (listenerType == 3);
    }

    public void addScanListener(final IDataScanListener listener){
      synchronized (listenerMap){
          // Returning early here keeps the manager from receiving two adapters for one caller
          // listener.
          if (listenerMap.containsKey(listener))
              return;
          if (detectListenerType())
          {
              // The newer callback carries only a result string, which is forwarded unchanged to
              // onScanResults3.
              IScanListener3 listener3 = new IScanListener3() {
                  @Override
                  public void onScanResults(String result) {
                      listener.onScanResults3(result);
                  }
              };
              listenerMap.put(listener,listener3);
              dataManager.registerScanListener3(listener3);
          }else {
              // The older callback passes data, type, decode time, key-down time and image path,
              // all forwarded unchanged.
              IScanListener listener1 = new IScanListener() {
                  @Override
                  public void onScanResults(String data, int type, long decodeTime, long keyDownTime, String imagePath) {
                      listener.onScanResults(data, type, decodeTime, keyDownTime, imagePath);
                  }
              };
              listenerMap.put(listener, listener1);
              dataManager.registerScanListener(listener1);
          }
      }
   }

    public int[] getSupportedSymbologies(){
        // A new array is built on each call, so a caller that modifies it does not affect later
        // results.
        int[] symbologies =  new int[] {0, 3, 4, 5, 7, 8, 10, 11, 12, 14, 18, 19, 20, 21, 29, 31, 43};
        return symbologies;
    }

    public boolean setDecodeMode( int mode) {
        // The raw mode goes to pdd_decode_mode, and key_center_mode gets the same value except 2,
        // which is stored as 0. For example, mode 1 writes 1 and 1, and mode 2 writes 2 and 0. The
        // method returns true in every case.
        dataManager.SetIntValue("pdd_decode_mode", mode);
        // decode mode 2 is stored as center mode 0
        if (mode == 2){
            mode = 0;
        }
        dataManager.SetIntValue("key_center_mode", mode);
        return true;
    }
    /**
     * Returns false only when getScanModes can be found by reflection; every other outcome,
     * including a missing class, counts as legacy. The probe is not cached, so it repeats on each
     * call.
     */
    public boolean isLegacyApi(){
        try {
            Class<?> cls = Class.forName("com.idata.IDataManager");
            Method method = cls.getMethod("getScanModes");
            if (method != null) {
               return false;
            }
        }catch (Exception e){
            // no getScanModes: legacy API
        }
        return true;
    }
    public int[] getScanModes(){
        boolean isLegacy = isLegacyApi();
        if (isLegacy){
            // Legacy devices expose scan modes as a setting read under pdd_get_scan_mode with
            // argument 3, with the array taken from the returned object's "int_array" entry.
            return dataManager.GetSettingValue("pdd_get_scan_mode", 3).getIntArray("int_array");
        }
        return dataManager.getScanModes();
    }

    public boolean setScanModes(int[] setParams){
        boolean isLegacy = isLegacyApi();
            if (isLegacy){
                // On legacy devices the whole array is written as one int-array setting, and the
                // manager's boolean result is returned.
                return dataManager.SetIntArrayValue("pdd_set_scan_mode", setParams);
            }
       return dataManager.setScanModes(setParams);
    }
    public String getString(String key) {
        // A missing key reads as an empty string.
        return dataManager.GetStringValue(key, "");
    }

    public int getInt(String key) {
        // A missing key reads as 0.
        return dataManager.GetIntValue(key, 0);
    }



    // type: 0 int, 1 boolean, 2 string
    private void applySetting(Object value, int type, String key) {
        // A key absent from the map is skipped, so the store keeps whatever value it already
        // holds.
        if (value == null)
            return;
        // Values must be Strings; any other type throws ClassCastException out of applySettings.
        String stringValue = (String) value;
        if (type == 0) {
            try {
                // Every non-digit is removed before parsing. "500ms" becomes 500 and "-5" becomes
                // 5. "abc" becomes an empty string, and an over-long number like "99999999999"
                // overflows; both throw NumberFormatException, which is logged, and nothing is
                // written.
                Pattern p = Pattern.compile("[^0-9]");
                Matcher m = p.matcher(stringValue);
                int intValue = Integer.parseInt(m.replaceAll("").trim());
                dataManager.SetIntValue(key, intValue);
                return;
            } catch (Exception e) {
                Log.e("idata", " setMapScanSetting  " + key + ", exception  : " + e);
                return;
            }
        } else if (type == 1) {
            boolean boolValue;
            // Only the exact lowercase "true" stores true; "TRUE", "1" or "yes" all store false.
            if (stringValue.equals("true")) {
                boolValue = true;
            } else {
                boolValue = false;
            }
            dataManager.SetBooleanValue(key, boolValue);
        } else if (type == 2) {
            // Strings are stored verbatim; a type code other than 0, 1 or 2 writes nothing.
            dataManager.SetStringValue(key, stringValue);
        }


    }

    /**
     * Settings are written in this fixed order, so a later entry for the same store key overrides
     * an earlier one. This applies to removeInvisibleString versus
     * key_delete_invisible_characters, hasCoordinate versus key_send_coor, and enableLight versus
     * key_aim_light. The method returns true even when individual values fail to parse.
     */
    public boolean applySettings(Map settings) {

        applySetting(settings.get("addPre"), 2, "key_prefix");
        applySetting(settings.get("addSuffix"), 2, "key_suffix");
        applySetting(settings.get("removeInvisibleString"), 1, "key_delete_invisible_characters");
        applySetting(settings.get("hasCoordinate"), 1, "key_send_coor");
        applySetting(settings.get("playSound"), 1, "key_beep");

        applySetting(settings.get("enableVibrate"), 1, "key_vibrate");
        // The friendly names in this first group map onto differently named store keys; from
        // key_deletect onward the map name and the store key are the same.
        applySetting(settings.get("vibrateTime"), 0, "key_vibrate_time");

        applySetting(settings.get("removeStartCount"), 0, "key_trimleft");
        applySetting(settings.get("removeEndCount"), 0, "key_trimright");
        applySetting(settings.get("scanTimeout"), 0, "key_outtime");

        String replaceRule = (String) settings.get("replaceRule");
        dataManager.GetStringValue("key_replace_characters", "");
        if (replaceRule != null && !replaceRule.equals("")) {
            Log.e("idata", "key_replace_characters" + "   json = " + replaceRule);
            // Turns a JSON object string into the store's pair list by dropping the outer braces,
            // turning commas into semicolons and then colons into commas, and removing quotes. For
            // example, {"a":"b","c":"d"} becomes a,b;c,d. Commas must be replaced before colons,
            // or the new commas would be turned into semicolons too.
            String rule = replaceRule.substring(1, replaceRule.length() - 1).replace(",", ";").replace(":", ",").replace("\"", "");
            dataManager.SetStringValue("key_replace_characters", rule);
            Log.e("idata", "key_replace_characters" + "   rule = " + rule);

        }

       

        Object value = settings.get("enableLight");
        if (value != null) {
            String enableLight = (String) value;
            // The flag is inverted before storing: "true" gives 1, then 1 XOR 1 gives 0, while any
            // other string gives 0, then 1. So key_aim_light 0 means the light is on, matching how
            // getSettings reads it back.
            int mode = enableLight.equals("true") ? 1:0;
            mode ^= 1;
            dataManager.SetIntValue("key_aim_light", mode);
        }
        applySetting(settings.get("key_deletect"), 1, "key_deletect");
        applySetting(settings.get("web_redirection"), 1, "web_redirection");

        applySetting(settings.get("key_continus_scan"), 1, "key_continus_scan");
        applySetting(settings.get("key_interval_time"), 0, "key_interval_time");

        applySetting(settings.get("key_broadcast"), 0, "key_broadcast");
        applySetting(settings.get("key_read_mode"), 0, "key_read_mode");


        applySetting(settings.get("key_batch_reading"), 1, "key_batch_reading");
        applySetting(settings.get("decode_enable_laseronly"), 1, "decode_enable_laseronly");


        // Runs after the enableLight handling above, so a raw key_aim_light in the same map wins.
        applySetting(settings.get("key_aim_light"), 0, "key_aim_light");
        applySetting(settings.get("key_center_mode"), 0, "key_center_mode");
        applySetting(settings.get("key_barcode"), 1, "key_barcode");

        applySetting(settings.get("persist.sys.iscan_start_on_boot"), 1, "persist.sys.iscan_start_on_boot");
        applySetting(settings.get("key_broad_action"), 2, "key_broad_action");
        applySetting(settings.get("key_broad_lable"), 2, "key_broad_lable");

        applySetting(settings.get("sym_code128_enable"), 1, "sym_code128_enable");
        applySetting(settings.get("sym_code39_enable"), 1, "sym_code39_enable");
        applySetting(settings.get("sym_code93_enable"), 1, "sym_code93_enable");
        applySetting(settings.get("sym_code11_enable"), 1, "sym_code11_enable");
        applySetting(settings.get("sym_ean8_enable"), 1, "sym_ean8_enable");

        applySetting(settings.get("sym_ean13_enable"), 1, "sym_ean13_enable");
        applySetting(settings.get("sym_upca_enable"), 1, "sym_upca_enable");
        applySetting(settings.get("sym_upce0_enable"), 1, "sym_upce0_enable");

        applySetting(settings.get("sym_int25_enable"), 1, "sym_int25_enable");
        applySetting(settings.get("sym_codabar_enable"), 1, "sym_codabar_enable");
        applySetting(settings.get("sym_rss_14_enable"), 1, "sym_rss_14_enable");

        applySetting(settings.get("sym_rss_enable"), 1, "sym_rss_enable");
        applySetting(settings.get("sym_qr_enable"), 1, "sym_qr_enable");
        applySetting(settings.get("sym_aztec_enable"), 1, "sym_aztec_enable");

        applySetting(settings.get("sym_pdf417_enable"), 1, "sym_pdf417_enable");
        applySetting(settings.get("sym_micropdf_enable"), 1, "sym_micropdf_enable");
        applySetting(settings.get("sym_maxicode_enable"), 1, "sym_maxicode_enable");

        applySetting(settings.get("sym_datamatrix_enable"), 1, "sym_datamatrix_enable");
        applySetting(settings.get("key_send_coor"), 1, "key_send_coor");
        applySetting(settings.get("sym_hanxin_enable"), 1, "sym_hanxin_enable");

        applySetting(settings.get("sym_dpm_enable"), 1, "sym_dpm_enable");
        applySetting(settings.get("key_gs1_tag"), 1, "key_gs1_tag");
        applySetting(settings.get("key_gs1_newline"), 1, "key_gs1_newline");

        applySetting(settings.get("key_aimid_enable"), 1, "key_aimid_enable");
        applySetting(settings.get("key_decode_multi_enable"), 1, "key_decode_multi_enable");
        applySetting(settings.get("key_decode_multy_exactlynbarcodes"), 1, "key_decode_multy_exactlynbarcodes");

        applySetting(settings.get("key_multi_output_mode"), 0, "key_multi_output_mode");
        applySetting(settings.get("key_multi_link_char"), 0, "key_multi_link_char");
        applySetting(settings.get("key_multi_number"), 0, "key_multi_number");

        applySetting(settings.get("key_terminator"), 0, "key_terminator");
        applySetting(settings.get("key_filter_character"), 2, "key_filter_character");
        applySetting(settings.get("key_remove_head_tail_space"), 1, "key_remove_head_tail_space");


        applySetting(settings.get("key_delete_invisible_characters"), 1, "key_delete_invisible_characters");
        applySetting(settings.get("key_show_invisible_characters"), 1, "key_show_invisible_characters");
        applySetting(settings.get("key_character_tag_begin"), 0, "key_character_tag_begin");
        applySetting(settings.get("key_character_tag_end"), 0, "key_character_tag_end");
        // On legacy devices key_save_image is a boolean; otherwise it is an int where "true"
        // stores 1 and anything else stores 0.
        if (isLegacyApi()){
            applySetting(settings.get("key_save_image"), 1, "key_save_image");
        }else{
            Object saveVal = settings.get("key_save_image");
            if (saveVal != null) {
                String saveStr = (String) saveVal;
                int saveMode = saveStr.equals("true") ? 1:0;
                dataManager.SetIntValue("key_save_image", saveMode);
            }
        }
        applySetting(settings.get("key_decode_mode"), 0, "key_decode_mode");
        applySetting(settings.get("key_scene_mode"), 0, "key_scene_mode");

        return true;
    }
    /**
     * Same as setMultiDecodeEnabled.
     */
    public void enableMultiDecode(boolean enable) {
        setMultiDecodeEnabled(enable);
    }


    /**
     * Builds a new map whose values are all Strings. The defaults passed to each getter are what
     * gets reported for keys never stored, such as scanTimeout 5000 or vibrateTime 100.
     */
    public Map getSettings() {
        Map settings = new HashMap();
        settings.put("enableVibrate", String.valueOf(dataManager.GetBooleanValue("key_vibrate", false)));
        settings.put("vibrateTime", String.valueOf(dataManager.GetIntValue("key_vibrate_time", 100)));
        settings.put("hasCoordinate", String.valueOf(dataManager.GetBooleanValue("key_send_coor", false)));
        settings.put("playSound", String.valueOf(dataManager.GetBooleanValue("key_beep", true)));

        settings.put("addPre", String.valueOf(dataManager.GetStringValue("key_prefix", "")));
        settings.put("addSuffix", String.valueOf(dataManager.GetStringValue("key_suffix", "")));
        settings.put("removeInvisibleString", String.valueOf(dataManager.GetBooleanValue("key_delete_invisible_characters", false)));
        settings.put("removeStartCount", String.valueOf(dataManager.GetIntValue("key_trimleft", 0)));
        settings.put("removeEndCount", String.valueOf(dataManager.GetIntValue("key_trimright", 0)));
        settings.put("scanTimeout", String.valueOf(dataManager.GetIntValue("key_outtime", 5000)));
        String replaces = dataManager.GetStringValue("key_replace_characters", "");
        if (replaces.equals(""))
        {
            settings.put("replaceRule","");
        } else {
            // Rebuilds pairs from the stored "from,to;from,to" form into a flat array. For
            // example, "a,b;c" splits into "a,b" and "c", giving the pairs (a,b) and (c,""),
            // because an entry without a comma gets an empty replacement. The array holds two
            // slots per entry plus two spare, so 6 for this input, and index ends at 4.
            String parray[] = replaces.split(";");
            String replace[] = new String[parray.length * 2 + 2];
            int index = 0;
            for (int i = 0; i < parray.length; i++) {
                if (parray[i].split(",").length != 0) {
                    replace[index] = parray[i].split(",")[0];
                    if (parray[i].split(",").length < 2) {
                        replace[index + 1] = "";
                    } else {
                        replace[index + 1] = parray[i].split(",")[1];
                    }

                }
                index += 2;
            }

            JSONObject jsonObject = new JSONObject();
            int i = 0;
            // Each pair becomes one JSON member, and a repeated search string keeps only its last
            // replacement. "a,b;c,d" yields {"a":"b","c":"d"}, which applySettings converts back
            // to the same stored form.
            while (i < index) {
                try {

                    jsonObject.put(String.valueOf(replace[i]), String.valueOf(replace[i + 1]));
                    Log.e("idata", "  team = " + replace[i + 1]);
                    i = i + 2;
                } catch (JSONException e) {
                    Log.e("idata", "  e : " + e);
                    i = i + 1;
                }
            }

            Log.e("idata", "  JSONObject = " + jsonObject);
            settings.put("replaceRule", jsonObject.toString());
        }


        // enableLight reads true only when key_aim_light is 0, and false for any other stored
        // value.
        int lightState = dataManager.GetIntValue("key_aim_light", 0);
        boolean enableLight= true;
        if (lightState != 0)
        {
            enableLight= false;
        }else
        {
            enableLight=true;
        }
        settings.put("enableLight", String.valueOf(enableLight));
        settings.put("key_deletect", String.valueOf(dataManager.GetBooleanValue("key_deletect", false)));
        settings.put("web_redirection", String.valueOf(dataManager.GetBooleanValue("web_redirection", false)));

        settings.put("key_continus_scan", String.valueOf(dataManager.GetBooleanValue("key_continus_scan", false)));
        settings.put("key_interval_time", String.valueOf(dataManager.GetIntValue("key_interval_time", 1000)));

        settings.put("key_broadcast", String.valueOf(dataManager.GetIntValue("key_broadcast", 0)));
        settings.put("key_read_mode", String.valueOf(dataManager.GetIntValue("key_read_mode", 0)));

        settings.put("key_batch_reading", String.valueOf(dataManager.GetBooleanValue("key_batch_reading", false)));
        settings.put("decode_enable_laseronly", String.valueOf(dataManager.GetBooleanValue("decode_enable_laseronly", false)));

        // The raw aim-light value is reported alongside the derived enableLight, so both spellings
        // appear in the map.
        settings.put("key_aim_light", String.valueOf(dataManager.GetIntValue("key_aim_light", 0)));
        settings.put("key_center_mode", String.valueOf(dataManager.GetIntValue("key_center_mode", 0)));
        settings.put("key_barcode", String.valueOf(dataManager.GetBooleanValue("key_barcode", true)));
        settings.put("persist.sys.iscan_start_on_boot", String.valueOf(dataManager.GetBooleanValue("persist.sys.iscan_start_on_boot", false)));
        settings.put("key_broad_action", String.valueOf(dataManager.GetStringValue("key_broad_action", "")));
        settings.put("key_broad_lable", String.valueOf(dataManager.GetStringValue("key_broad_lable", "")));

        settings.put("sym_code128_enable", String.valueOf(dataManager.GetBooleanValue("sym_code128_enable", true)));
        settings.put("sym_code39_enable", String.valueOf(dataManager.GetBooleanValue("sym_code39_enable", true)));
        settings.put("sym_code93_enable", String.valueOf(dataManager.GetBooleanValue("sym_code93_enable", true)));
        settings.put("sym_code11_enable", String.valueOf(dataManager.GetBooleanValue("sym_code11_enable", false)));
        settings.put("sym_ean8_enable", String.valueOf(dataManager.GetBooleanValue("sym_ean8_enable", true)));

        settings.put("sym_ean13_enable", String.valueOf(dataManager.GetBooleanValue("sym_ean13_enable", true)));
        settings.put("sym_upca_enable", String.valueOf(dataManager.GetBooleanValue("sym_upca_enable", true)));
        settings.put("sym_upce0_enable", String.valueOf(dataManager.GetBooleanValue("sym_upce0_enable", true)));
        settings.put("sym_int25_enable", String.valueOf(dataManager.GetBooleanValue("sym_int25_enable", true)));

        settings.put("sym_codabar_enable", String.valueOf(dataManager.GetBooleanValue("sym_codabar_enable", true)));
        settings.put("sym_rss_14_enable", String.valueOf(dataManager.GetBooleanValue("sym_rss_14_enable", true)));
        settings.put("sym_rss_enable", String.valueOf(dataManager.GetBooleanValue("sym_rss_enable", true)));

        settings.put("sym_qr_enable", String.valueOf(dataManager.GetBooleanValue("sym_qr_enable", true)));
        settings.put("sym_aztec_enable", String.valueOf(dataManager.GetBooleanValue("sym_aztec_enable", true)));
        settings.put("sym_pdf417_enable", String.valueOf(dataManager.GetBooleanValue("sym_pdf417_enable", true)));

        settings.put("sym_micropdf_enable", String.valueOf(dataManager.GetBooleanValue("sym_micropdf_enable", true)));
        settings.put("sym_maxicode_enable", String.valueOf(dataManager.GetBooleanValue("sym_maxicode_enable", true)));
        settings.put("sym_datamatrix_enable", String.valueOf(dataManager.GetBooleanValue("sym_datamatrix_enable", true)));
        settings.put("sym_hanxin_enable", String.valueOf(dataManager.GetBooleanValue("sym_hanxin_enable", true)));

        settings.put("sym_dpm_enable", String.valueOf(dataManager.GetBooleanValue("sym_dpm_enable", false)));
        settings.put("key_gs1_tag", String.valueOf(dataManager.GetBooleanValue("key_gs1_tag", false)));
        settings.put("key_gs1_newline", String.valueOf(dataManager.GetBooleanValue("key_gs1_newline", false)));
        settings.put("key_aimid_enable", String.valueOf(dataManager.GetBooleanValue("key_aimid_enable", false)));
        settings.put("key_decode_multi_enable", String.valueOf(dataManager.GetBooleanValue("key_decode_multi_enable", false)));
        settings.put("key_decode_multy_exactlynbarcodes", String.valueOf(dataManager.GetBooleanValue("key_decode_multy_exactlynbarcodes", false)));


        settings.put("key_multi_output_mode", String.valueOf(dataManager.GetIntValue("key_multi_output_mode", 0)));
        settings.put("key_multi_link_char", String.valueOf(dataManager.GetIntValue("key_multi_link_char", 1)));
        settings.put("key_multi_number", String.valueOf(dataManager.GetIntValue("key_multi_number", 3)));


        settings.put("key_terminator", String.valueOf(dataManager.GetIntValue("key_terminator", 1)));
        settings.put("key_filter_character", String.valueOf(dataManager.GetStringValue("key_filter_character", "")));
        settings.put("key_remove_head_tail_space", String.valueOf(dataManager.GetBooleanValue("key_remove_head_tail_space", false)));
        settings.put("key_delete_invisible_characters", String.valueOf(dataManager.GetBooleanValue("key_delete_invisible_characters", false)));
        settings.put("key_show_invisible_characters", String.valueOf(dataManager.GetBooleanValue("key_show_invisible_characters", false)));

        settings.put("key_character_tag_begin", String.valueOf(dataManager.GetIntValue("key_character_tag_begin", 0)));
        settings.put("key_character_tag_end", String.valueOf(dataManager.GetIntValue("key_character_tag_end", 0)));
        // Mirrors applySettings. Legacy devices report the stored boolean, while others report
        // "true" only when the int is exactly 1, so a stored 2 reads "false".
        if (isLegacyApi()){
            settings.put("key_save_image", String.valueOf(dataManager.GetBooleanValue("key_save_image", false)));
        }else{
            boolean isEnableGet ;
            int saveImage = dataManager.GetIntValue("key_save_image", 0);
            isEnableGet = saveImage == 1;
            settings.put("key_save_image", String.valueOf(isEnableGet));
        }
        settings.put("key_decode_mode", String.valueOf(dataManager.GetIntValue("key_decode_mode", 0)));
        settings.put("key_scene_mode", String.valueOf(dataManager.GetIntValue("key_scene_mode", 0)));
        return settings;
    }

    public byte[] getLastImage() {
        return dataManager.GetLastImage();
    }

    public String getImageDecodeSetting(String key) {
        // The lookup key is a fixed prefix joined to the caller's key with a comma, so "x" becomes
        // "get_idata_image_decode,x"; an unknown key yields an empty string.
        return getString("get_idata_image_decode," + key);
    }

    public void fetchImageDecode(String key) {
        // Performs the same lookup as getImageDecodeSetting and discards the returned string.
        getImageDecodeSetting(key);
    }

    /**
     * The package the scanner delivers results to: this app.
     */
    public String getClientPackage() {
        return context.getPackageName();
    }

    public void registerClientPackage(String pkg) {
        // getClientPackage reads from the Context, not from the manager, so it does not reflect
        // what is registered here.
        dataManager.registerClientPackage(pkg);
    }

    public void selectScanMode(int mode) {
        // Forwards directly, with no legacy check, unlike getScanModes and setScanModes.
        dataManager.selectScanMode(mode);
    }

    public void setSwitchOption(boolean on) {
        // Forwards the flag to the manager unchanged.
        dataManager.setSwitchOption(on);
    }
}
