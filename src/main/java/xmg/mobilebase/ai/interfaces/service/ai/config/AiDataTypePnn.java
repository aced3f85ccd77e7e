/*
 * Integer codes 0 to 9 for pixel and tensor input layouts, where 0 means unknown.
 */
package xmg.mobilebase.ai.interfaces.service.ai.config;

public interface AiDataTypePnn {
    int UNKNOWN = 0;
    int N8URGB = 1;
    int N8UBGR = 2;
    int NGRAY = 3;
    int N8URGBA = 4;
    int N8UBGRA = 5;
    int NCHW_FLOAT = 6;
    int YUV_NV12 = 7;
    int YUV_NV21 = 8;
    int YUV_I420 = 9;
}
