package kd.bos.fileservice.watermark;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 * 水印处理器：按水印参数为原文件生成带水印的内容。
 */
public interface IWatermarkHandler {

    /**
     * @param params             业务参数
     * @param origin             原文件流
     * @param watermarkParameter 水印参数
     * @return 水印处理结果，不支持的水印类型返回null
     */
    InputStream watermark(Map<String, Object> params, InputStream origin, WatermarkParameter watermarkParameter) throws IOException;
}
