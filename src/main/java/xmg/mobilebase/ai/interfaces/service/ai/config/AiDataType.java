/*
 * Deprecated integer codes for tensor element types, numbered 1 to 8.
 */
package xmg.mobilebase.ai.interfaces.service.ai.config;

@Deprecated
public interface AiDataType {
    int TYPE_BOOL = 6;
    int TYPE_FLOAT16 = 2;
    int TYPE_FLOAT32 = 1;
    int TYPE_INT16 = 7;
    int TYPE_INT32 = 3;
    int TYPE_INT64 = 5;
    int TYPE_INT8 = 8;
    int TYPE_UINT8 = 4;
}
