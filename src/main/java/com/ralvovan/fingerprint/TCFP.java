package com.ralvovan.fingerprint;

import android.content.Context;

public class TCFP{
    /**
     * Instance field, so each TCFP object builds its own copy of the class name.
     */
    public final   String TAG                                  = this.getClass().getName();
    
    //从so文件里面加载jni库
    static {
        // The native library loads when the class first initializes, so even the static native
        // methods need it present or they throw UnsatisfiedLinkError.
        System.loadLibrary("native-tcfp");
    }
    @SuppressWarnings("unused")
    private Context mContext = null;
    /**
     * 构造函数
     * 
     * @param context
     */
    public TCFP(Context context){
        // The context is only stored; no shown method reads it.
        mContext = context;
    }
    /**
     * 初始化算法SDK
     * 
     * @param arg 预留
     * @param nWidth 宽度
     * @param nHeight 高度
     * @param license 序列
     */
    public native int TCFP_Init(Object arg, int nWidth, int nHeight, String license);
    /**
     * 释放算法SDK
     */
    public native int TCFP_UnInit();
    /**
     * 算法版本
     * 
     * @param dwVersionType
     * @param pdwBufferSize
     * @param pLibVersion
     */
    public native int TCFP_Version(int dwVersionType, int[] pdwBufferSize, byte[] pLibVersion);
    /**
     * 获取图像质量分数
     * 
     * @param pImageData
     * @param nLen
     * @param nFingerQuality
     * @return
     */
    public native static int TCFP_GetQualityScore(byte[] pImageData, int nLen, int[] nFingerQuality);
    /**
     * 提取指纹特征
     * 
     * @param pImageTemplate
     * @param pFeatureTemplate
     * @param nFeatureType
     * @param nFeatureLen
     */
    public native static int   TCFP_FeatureExtract(byte[] pImageTemplate, byte[] pFeatureTemplate, int nFeatureType, int[] nFeatureLen);

    /**
     * 提取指纹特征模板
     * 
     * @param pbImageTemplateData 输入的图像模板数据
     * @param pbBaseFeatureData 输入的基础特征数据
     * @param pbExtraInfo 输入的额外信息数据
     * @param pbResultData 接收结果数据的buffer
     */
    public native static int   TCFP_FeatureTempletExtract(byte[] pbImageTemplateData, byte[] pbBaseFeatureData, byte[] pbExtraInfo,byte[] pbResultData);
    /**
     * 裸图转WSQ
     * 
     * @param pImageRaw 裸图数据
     * @param nRawLen 裸图长度
     * @param pImageWSQ WSQ数据
     * @param pImageWSQLen WSQ长度
     * @param nWidth 宽度
     * @param nHeight 高度
     */
    public native static int TCFP_Raw2WSQ(byte[] pImageRaw, int nRawLen, int[] pImageWSQLen, byte[] pImageWSQ, int nWidth, int nHeight);
    /**
     * WSQ转裸图
     * 
     * @param pImageWSQ 图像模板WSQ
     * @param nWSQLen WSQ长度
     * @param pImageRaw 裸数据
     * @param pImageRawLen 裸数据长度
     */
    public native static int TCFP_WSQ2Raw(byte[] pImageWSQ, int nWSQLen, byte[] pImageRaw, int[] pImageRawLen);
    /**
     * 图像压缩
     * 
     * @param sourceImage 原图
     * @param nSrcSize    原图大小
     * @param resultSize  结果大小
     * @param resultImage 目标图
     * @param ncompressrate 压缩比
     * @param mode        模式
     * @param Tempset       附加参数
     */
    public native int TCFP_Compress(byte[] sourceImage, int nSrcSize, int[] resultSize, byte[] resultImage, byte ncompressrate, int mode, byte[] Tempset);
    /**
     * 图像解压缩
     * 
     * @param sourceImage 压缩过的图像
     * @param nSrcSize  图像大小
     * @param resultImage 图像
     * @param resultSize  结果大小
     * @param recon_mode  模式
     */
    public native int TCFP_Decompress(byte[] sourceImage, int nSrcSize, byte[] resultImage, int[] resultSize, byte[] recon_mode);
    /**
     * 指纹转国标
     * 
     * @param pTCFinger 指纹数据
     * @param pGBData 国标数据
     * @param nTCSize 输入指纹大小
     * @param nConversionType 模式
     * @param pGBSize 国标大小
     */
    public native static int   TCFP_TcMutToGb(byte[] pTCFinger, byte[] pGBData, int nTCSize, int nConversionType, int[] pGBSize);
    /**
     * 国标转指纹
     * 
     * @param pGBFinger 国标输入数据
     * @param pTCData 指纹输出数据
     * @param nGBSize 国标大小
     */
    public native static int   TCFP_TcMutFrGb(byte[] pGBFinger, byte[] pTCData, int nGBSize);
    /**
     * 比对
     * 
     * @param pFeatureData 指纹特征
     * @param nFeatureLen 特征长度
     * @param pFeatureTemplate 指纹模板
     * @param nTemplateLen 模板长度
     * @return
     */
    public native static int TCFP_FeatureMatch(byte[] pFeatureData, int nFeatureLen, byte[] pFeatureTemplate,int nTemplateLen);
    
    
}
