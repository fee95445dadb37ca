/*
 * EmvL2 is a process-wide singleton that drives an EMV level 2 kernel through EmvApi and lets the
 * app answer the kernel's card-holder prompts. startProcess with an AsyncEmvCallback runs the
 * kernel on a new thread. The kernel then calls InnerAsyncEmvCallback, which posts each prompt to
 * the main looper and polls a per-step flag every 100 ms until the app calls the supplied handler
 * or a 60-second timer sets isTimeout. startProcess with a SyncEmvCallback runs the kernel on the
 * caller's thread and forwards prompts through InnerSyncEmvCallback, calling onOnlineProc itself
 * when the kernel asks to go online. The step flags, step results, isTimeout and the single Timer
 * are instance state shared by the worker and main threads, and getInstance must run first because
 * it creates the handler and EmvApi used everywhere else.
 */
package com.welbera.smartposapi.emv2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.welbera.middleware.emvl2lib.EmvApi;
import com.welbera.middleware.emvl2lib.EmvCallback;
import com.welbera.middleware.emvl2lib.EmvCallbackGetPinResult;
import com.welbera.middleware.emvl2lib.EmvRiskManageResult;
import com.welbera.middleware.emvl2lib.EmvStartProcessParam;
import com.welbera.middleware.tlv.Tlv;
import com.welbera.smartposapi.util.EmvLibByteUtil;
import com.welbera.smartposapi.util.EmvLibStringUtil;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class EmvL2{
	/**
	 * Created once in getInstance with a NativeEmvDriverCallback; every kernel call goes through
	 * it, and each startProcess replaces the EmvCallback it reports prompts to.
	 */
	private static EmvApi mEmvApi = null;
	private static Context mContext = null;
	/**
	 * Handler on the main looper; async prompts are posted through it so the app's callbacks run
	 * on the UI thread while the kernel thread waits.
	 */
	private static Handler mHandler = null;
	/**
	 * The worker thread of the latest async run; a new run drops this reference after resetting
	 * the kernel.
	 */
	private EmvProcessThread mProcessThread = null;
	/**
	 * Set to true in getInstance together with the instance; the public methods return null,
	 * ERROR_UNINITIALIZED or do nothing while it is false.
	 */
	private static boolean init = false;
	private static String mPackageName = null;
	private SyncEmvCallback mSyncEmvCallback = null;
	private AsyncEmvCallback mAsyncEmvCallback = null;
	private InnerAsyncEmvCallback mInnerAsyncEmvCallback = null;
	private InnerSyncEmvCallback mInnerSyncEmvCallback = null;
	private static EmvL2 self = null;
	/**
	 * Reported through processResult or returned by setTLV when init is false.
	 */
	private final int ERROR_UNINITIALIZED = -33;
	private boolean mIsSupportEC;
	private EmvStartProcessParam processParam = null;

	/**
	 * Selects how startProcess(int) reports its result: SYNC uses mSyncEmvCallback and may run the
	 * online step itself, ASYNC only passes the kernel's return code to the captured async
	 * listener.
	 */
	private final int SYNC_TYPE_SYNC = 1;
	private final int SYNC_TYPE_ASYNC = 2;

	/**
	 * Per-step state: each step flag is set true by the app's handler on the main thread and
	 * polled by the kernel thread, hence volatile; its paired value is reset before each prompt,
	 * and that reset value is what the kernel receives when the step times out.
	 */
	private volatile boolean stepPanConfirm = false;
	private int panConfirmSelect = -1;
	private volatile boolean stepGetPin = false;
	private int getPinTag = -1;
	private byte[] getPinResult = null;
	private int aidSelect = -1;
	private volatile boolean stepAidSelect = false;
	private long termRiskManagerAmount = 0;
	private int termRiskManagerInBlack = -1;
	private volatile boolean stepTermRiskManager = false;
	private int issuerReferenceSelect = -1;
	private volatile boolean stepIssuerReference = false;
	private int accountTypeSelect = -1;
	private volatile boolean stepAccountType = false;
	private int certConfirmSelect = -1;
	private volatile boolean stepCertConfirm = false;
	private int lcdMsgSelect = -1;
	private volatile boolean stepLcdMsg = false;
	private int confirmSelect = -1;
	private volatile boolean stepConfirmEC = false;

    private EmvL2(){}

    /**
     * The context and package name overwrite the static fields on every call, but the instance,
     * main-looper Handler and EmvApi are built only by the first call, under the class lock.
     */
    public static EmvL2 getInstance(Context context,String packageName){
        mContext = context;
        mPackageName = packageName;
        if(self == null){
            synchronized (EmvL2.class){
                if(self == null){
                    self = new EmvL2();
                    init = true;
                    Looper looper = mContext.getMainLooper();
                    mHandler = new Handler(looper);
                    mEmvApi = new EmvApi(new NativeEmvDriverCallback());
                    System.out.println();
                }
            }
        }
        return self;
    }

	
	public void SDK_Test()
	{
		mEmvApi.SDK_Test();
	}
	public EmvApi getEmvApi(){
		return mEmvApi;
	}

	/**
	 * 开始执行emv流程--异步
	 * @param processParam
	 * @param SLEmvCallback
	 */
	public void startProcess(EmvStartProcessParam processParam,
							 AsyncEmvCallback SLEmvCallback){
		Log.d("EmvL2", "startProcess async");
		// Reports ERROR_UNINITIALIZED (-33) through the listener instead of starting; when the
		// listener is null this check is skipped and the null check below throws.
		if(!init && SLEmvCallback != null){
			SLEmvCallback.processResult(ERROR_UNINITIALIZED);
			return;
		}
		this.mAsyncEmvCallback = SLEmvCallback;

		// A fresh adapter is registered on each call, so the kernel's prompts from now on go to
		// the async bridge and its latest listener.
		mInnerAsyncEmvCallback = new InnerAsyncEmvCallback();
		getEmvApi().setCallback(mInnerAsyncEmvCallback);

		if(SLEmvCallback == null){
			throw new RuntimeException(" SLEmvCallback 回调不能为空");
		}
		// A previous run is reset in the kernel before a new thread is started, and a step it
		// waits in ends as on a timeout, so that run ends and lets the new one start; the old
		// thread object is dropped, not joined.
		if(mProcessThread != null){
			mEmvApi.restProcess();
			isTimeout = true;
			mProcessThread = null;
		}
		// Stored for startProcess(int), which reads mChannelType and hands the whole object to the
		// kernel; mIsSupportEC later decides what confirmEC returns.
		this.processParam = processParam;
		mIsSupportEC = processParam.mIsSupportEC;
		mProcessThread = new EmvProcessThread();
		mProcessThread.start();
	}
	
	/**
	 * 开始执行emv流程--同步
	 * @param processParam
	 * @param SLEmvCallback
	 */
	public void startProcess(EmvStartProcessParam processParam,
							 SyncEmvCallback SLEmvCallback){
		Log.d("EmvL2", "startProcess sync");
		if(!init && SLEmvCallback != null){
			SLEmvCallback.processResult(ERROR_UNINITIALIZED);
			return;
		}
		this.mSyncEmvCallback = SLEmvCallback;

		mInnerSyncEmvCallback = new InnerSyncEmvCallback();
		getEmvApi().setCallback(mInnerSyncEmvCallback);

		if(SLEmvCallback == null){
			throw new RuntimeException(" SLEmvCallback 回调不能为空");
		}
		if(mProcessThread != null){
			mEmvApi.restProcess();
			isTimeout = true;
			mProcessThread = null;
		}
		this.processParam = processParam;
		mIsSupportEC = processParam.mIsSupportEC;
		// Runs the whole kernel pass on the calling thread; this method returns only after the
		// kernel has finished and the listener has been given its result.
		startProcess(SYNC_TYPE_SYNC);
	}
	
	/**
	 * 重置EMV内核
	 */
	public void resetProcess(){
		Log.d("EmvL2", "resetProcess");
		if(mEmvApi != null){
			mEmvApi.restProcess();
		}
	}
	
	/**
	 * 获取EMV内核tlv
	 * @param tlv
	 * @return
	 */
	public byte[] getTLVData(byte[] tlv){
		Log.d("EmvL2", "getTLVData(byte[] tlv)");
		if(tlv != null){
			Log.d("EmvL2", "tlv:"+EmvLibStringUtil.byte2HexStr(tlv));
		}
		if(!init){
			return null;
		}
		// Same as getTag in kernel mode: every tag in the list is read from the kernel, not from
		// the card.
		return getTag(tlv, 1);
	}
	
	/**
	 * 获取标签数据
	 * @param tag
	 * @param mode 0：从卡片获取标签数据， 其他：从内核获取标签数据
	 * @return
	 */
	public byte[] getTag(byte[] tag, int mode){
		if(tag != null){
			Log.d("EmvL2", "tag:"+EmvLibStringUtil.byte2HexStr(tag)+"  type:"+mode);
		}
		if(!init){
			return null;
		}
		if(tag == null){
			return null;
		}
		// The input is parsed into the tag numbers it holds, so several tags can be fetched in one
		// call.
		List<Integer> list = Tlv.getAllTag(tag);
		byte[] b = null;
		byte[] r = null;
		// Card mode reads each tag separately and appends the responses in list order; r starts as
		// null and is handed to append on the first pass, so with two tags returning 5 and 3 bytes
		// the result is 8 bytes.
		if(mode == 0){
			for(int i = 0;i < list.size(); i ++){
				b = mEmvApi.getDataFromIcc(list.get(i));
				r = EmvLibByteUtil.append(r, b);
			}
		}else{
			int[] values = new int[list.size()];
			for(int i = 0;i < list.size();i ++){
				values[i] = list.get(i);
			}
			// Kernel mode fetches all tags in one call with a 1024-byte size limit.
			r = mEmvApi.getKernelData(values, 1*1024);
		}
		return r;
	}
	
	/**
	 * 设置内核标签数据
	 * @param tag 内核tag
	 * @param value tag的值
	 * @return 内核返回值，未初始化时为ERROR_UNINITIALIZED
	 */
	public int setTLV(int tag, byte[] value){
		Log.d("EmvL2", "setTLV(int tag, byte[] value)");
		if(value != null){
			Log.d("EmvL2", "tag:"+tag+"  value length:"+value.length);
		}
		if(!init){
			return ERROR_UNINITIALIZED;
		}
		// Returns the kernel's own status code for the write.
		return mEmvApi.setKernelData(tag, value);
	}
	
	/**
	 * 设置debug模式
	 * @param tag
	 */
	public void setDebugFlag(byte tag){
		if(init){
			mEmvApi.setDebugFlag(tag);
		}	
	}

	/**
	 * Runs the async kernel pass off the caller's thread, so startProcess with an AsyncEmvCallback
	 * returns at once and the kernel's blocking prompts never run on the main thread.
	 */
	private class EmvProcessThread extends Thread {

		@Override
		public void run() {
			super.run();
			startProcess(SYNC_TYPE_ASYNC);
		}
	}

	/**
	 * Synchronized on the instance, so a thread started for a new run blocks here until the
	 * previous pass has returned from the kernel.
	 */
	private synchronized void startProcess(int type){
		// The async listener of this run, kept in case a newer run replaces mAsyncEmvCallback
		// while this one is still going.
		AsyncEmvCallback asyncEmvCallback = mAsyncEmvCallback;
		// 通道类型1不支持，直接返回-7788
		if(processParam.mChannelType == 1)
		{
			int checkRet = -1;
			if(checkRet != 0)
			{
				if(type == SYNC_TYPE_ASYNC)
				{
					if(asyncEmvCallback != null)
					{
						asyncEmvCallback.processResult(-7788);
					}
				}
				else if(type == SYNC_TYPE_SYNC)
				{
					if(mSyncEmvCallback != null)
					{
						mSyncEmvCallback.processResult(-7788);
					}
				}
				return;
			}
		}
		// Blocks for the whole transaction; during it the kernel calls back into the registered
		// EmvCallback for each prompt.
		int ret = mEmvApi.startProcess(processParam);
		Log.i("TEST_TAG", "startProcess ret ="+ret);
		if(type == SYNC_TYPE_ASYNC)
		{
			if (asyncEmvCallback != null) {
				asyncEmvCallback.processResult(ret);
			}
		}
		else if(type == SYNC_TYPE_SYNC)
		{
			if (mSyncEmvCallback != null) {
				// 3：需要联机处理
				if(ret == 3)
				{
					// Blocks on the app's host exchange; a result code of 0 sends ASCII "00"
					// (bytes 0x30 0x30) as the response code and anything else "FF", together with
					// the returned field 55 data.
					EmvOnlineResult onlineResult = mSyncEmvCallback.onOnlineProc();
					int resultCode = onlineResult.getResultCode();
					Log.d("EmvL2", "mSyncEmvCallback--intput onlineResult.getResultCode():"+resultCode);
					byte[] emvOnlineResult;
					if (resultCode == 0) {
						emvOnlineResult = "00".getBytes();
					} else {
						emvOnlineResult = "FF".getBytes();
					}
					int emvResult = getEmvApi().onlineProcess(emvOnlineResult,
							onlineResult.getField55());
					// In this branch the listener receives the kernel's result after the online
					// step, not the 3 from startProcess.
					mSyncEmvCallback.processResult(emvResult);
				}
				else{
					mSyncEmvCallback.processResult(ret);
				}
			}
		}
	}

	/**
	 * Shared by all steps: set by the timer task or by a restart in startProcess, and cleared only
	 * by setTimeoutTask when the next step begins.
	 */
	private volatile boolean isTimeout = false;
	private Timer timer = null;
	private EmvTimerTask timeoutTask = null;

	/**
	 * Only raises isTimeout; the kernel thread notices it on its next 100 ms poll.
	 */
	private class EmvTimerTask extends TimerTask{
		@Override
		public void run() {
			isTimeout = true;
		}
	}

	/**
	 * 设置超时定时器
	 * @param second
	 * @return 本步骤的定时器
	 */
	private Timer setTimeoutTask(int second){
		// Clears the flag first so a timeout from an earlier step or run cannot end the new wait
		// at once.
		isTimeout = false;
		if(timer != null){
			timer.cancel();
			timer = null;
		}
		if(timeoutTask != null){
			timeoutTask.cancel();
			timeoutTask = null;
		}
		timer = new Timer();
		timeoutTask = new EmvTimerTask();
		// The delay is in milliseconds, so the 60 passed by every step becomes 60000 ms, about 600
		// polls of the wait loop.
		timer.schedule(timeoutTask, second*1000);
		return timer;
	}

	/**
	 * 二次授权数据
	 * @param respCode 授权回应码
	 * @param tlv 标签数据： 8A 8A数据
	 * 					 91 issuer authentication data
	 *					 71 issuer script tlv
	 *					 72 issuer script tlv
	 *					 95	TVR
	 *					 9F36 ATC
	 * @return 认证结果TwiceAuthorResult，未初始化时为null
	 * @throws Exception
	 */

	public TwiceAuthorResult twiceAuthorization(String respCode, String tlv) throws Exception {
		Log.d("EmvL2", "twiceAuthorization(String respCode, String tlv) "+"  respCode:"+respCode);
		if(!init){
			return null;
		}
		// A null or empty response code never reaches the kernel and yields status "FF" with empty
		// TLV data.
		if(respCode == null || respCode.length() == 0){
			return new TwiceAuthorResult("FF", "");
		}
		byte[] tlvData = new byte[0];
		if(tlv != null)
			tlvData = EmvLibStringUtil.hexStr2Bytes(tlv);
		// The response code is sent as its default-charset bytes, for example "00" as 0x30 0x30; a
		// null tlv becomes an empty array.
		int ret = getEmvApi().onlineProcess(respCode.getBytes(), tlvData);
		String b39;
		// Status is "00" only when the kernel returns 0; the raw return code is kept in result and
		// the TLV string is always empty.
		switch (ret) {
			case 0:
				b39 = "00";
				break;
			default:
				b39 = "FF";
		}
		TwiceAuthorResult r = new TwiceAuthorResult();
		r.setStatus(b39);
		r.setTlv("");
		r.setResult(ret);
		return r;
	}
	/** DUKPT索引 0-0xff */
	private byte mDukptId;

	/** DUKPT加密类型 */
	private byte mDukptEncryptType;
	
	/** DUKPT算法模式 */
	private byte mDUkptAlgorithmModel;
	
	/** CBC初始向量 */
	private byte[] mCBCInitVec;
	
	private boolean mSecFlag = false;
	
	/**
	 * 设置DUKPT参数
	 * @param dukptId 0-0xff
	 * @param DukptEncryptType 加密类型
	 * @param dukptAlgorithmModel 算法模式
	 * @param cbcInitVec CBC初始向量
	 */
	
	public void  setDukptParam    ( byte dukptId,
	 byte DukptEncryptType,
	  byte dukptAlgorithmModel,
	   byte[] cbcInitVec)
	{
		// Stores the DUKPT settings on this instance and sets mSecFlag.
		this.mSecFlag = true;
		this.mDukptId = dukptId;
		this.mDukptEncryptType = DukptEncryptType;
		this.mDUkptAlgorithmModel = dukptAlgorithmModel;
		this.mCBCInitVec = cbcInitVec;
	}

	/**
	 * Each handler is passed to the app with one async prompt; calling it stores the answer and
	 * sets the step flag the kernel thread is polling.
	 */
	public static interface GetPinHandler {
		public void onGetPin(int ret, byte[] result);
	}
	public static interface TermRiskManageHandler {
		public void onTermRiskManager(long logAmount, int isInBlack);
	}

	public static interface LcdMsgHandler {
		public void onLcdMsg(int select);
	}
	public static interface AidSelectHandler {
		public void onAidSelect(int select);
	}

	public static interface CertConfirmHandler {
		public void onCertConfirm(int select);
	}
	public static interface AccountTypeSelectHandler {
		public void onAccountType(int select);
	}
	public static interface IssuerReferenceHandler {
		public void onIssuerReference(int select);
	}

	public static interface PanConfirmHandler {
		public void onPanConfirm(int select);
	}

	public static interface ConfirmEcHandler {
		public void onConfirmEc(int select);
	}
	/**
	 * Bridges the kernel's blocking prompts to the app's async listener: each method runs on the
	 * kernel thread, posts the prompt to the main looper, then polls until the handler answers or
	 * the step timer expires.
	 */
	private class InnerAsyncEmvCallback implements EmvCallback{

		@Override
		public int panConfirm(final byte[] pan) {
			Log.d("EmvL2", "panConfirm");
			// Reset before posting, so a timeout or a missing listener returns -1 to the kernel.
			stepPanConfirm = false;
			panConfirmSelect = -1;
			if(mAsyncEmvCallback != null){
				final Timer stepTimer = setTimeoutTask(60);
				// Posted rather than called directly so the app's UI code runs on the main thread
				// while this thread keeps polling.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						mAsyncEmvCallback.panConfirm(pan, new PanConfirmHandler() {
							@Override
							public void onPanConfirm(int select) {
								panConfirmSelect = select;
								// Runs on the main looper and cancels this step's own timer, so an
								// answer after the step timed out, or a second one, leaves the
								// next step's timer running.
								stepTimer.cancel();
								stepPanConfirm = true;
							}
						});
					}
				});
				while(!isTimeout && !stepPanConfirm){
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						// An interrupt is only logged; the loop keeps polling.
						e.printStackTrace();
					}
				}
			}
			return panConfirmSelect;
		}
		
		@Override
		public EmvCallbackGetPinResult getPin(final int type,
											  final int retryTimes) {
			Log.d("EmvL2", "getPin type =" +type);
			// Unlike the other steps no timer is set here, so the loop ends only once the app
			// calls onGetPin; the kernel then gets the code and PIN bytes it passed, or -1 and
			// null when no async listener is set.
			stepGetPin = false;
			getPinTag = -1;
			getPinResult = null;
			if (mAsyncEmvCallback != null) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						mAsyncEmvCallback.getPin(type, retryTimes, new GetPinHandler() {
							@Override
							public void onGetPin(int ret, byte[] result) {
								getPinTag = ret;
								getPinResult = result;
								stepGetPin = true;
							}
						});
					}
				});
				while(!stepGetPin){
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			return new EmvCallbackGetPinResult(getPinTag, getPinResult);
		}

	
		/**
		 * Returns 0 to the kernel without asking the app.
		 */
		@Override
		public int deleteOfflineFailRec(byte[] record) {
			return 0;
		}
	
		@Override
		public int issuerReference(final byte[] pan) {
			Log.d("EmvL2", "issuerReference");
			stepIssuerReference = false;
			issuerReferenceSelect = -1;
			if(mAsyncEmvCallback != null){
				// The PAN is kept in mPan as a default-charset String.
				mPan = new String(pan);
				final Timer stepTimer = setTimeoutTask(60);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						mAsyncEmvCallback.issuerReference(pan, new IssuerReferenceHandler() {
							@Override
							public void onIssuerReference(int select) {
								issuerReferenceSelect = select;
								stepTimer.cancel();
								stepIssuerReference = true;
							}
						});
					}
				});
				while(!stepIssuerReference && !isTimeout){
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			return issuerReferenceSelect;
		}


		@Override
		public int accountTypeSelect() {
			Log.d("EmvL2", "accountTypeSelect"); 
			// The selection is -1 on timeout or without a listener; otherwise it is the value
			// passed to onAccountType.
			stepAccountType = false;
			accountTypeSelect = -1;
			if(mAsyncEmvCallback != null){
				final Timer stepTimer = setTimeoutTask(60);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						mAsyncEmvCallback.accountTypeSelect(new AccountTypeSelectHandler() {
							@Override
							public void onAccountType(int select) {
								accountTypeSelect = select;
								stepTimer.cancel();
								stepAccountType = true;
							}
						});
					}
				});
				while(!stepAccountType && !isTimeout){
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			return accountTypeSelect;
		}
	
		@Override
		public int certConfirm(final byte[] type, final byte[] certNum) {
			Log.d("EmvL2", "certConfirm");
			stepCertConfirm = false;
			certConfirmSelect = -1;
			if(mAsyncEmvCallback != null){
				final Timer stepTimer = setTimeoutTask(60);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						mAsyncEmvCallback.certConfirm(type, certNum, new CertConfirmHandler() {
							@Override
							public void onCertConfirm(int select) {
								certConfirmSelect = select;
								stepTimer.cancel();
								stepCertConfirm = true;
							}
						});
					}
				});
				while(!stepCertConfirm && !isTimeout){
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			return certConfirmSelect;
		}
	
		@Override
		public int aidSelect(final String[] terminalAidList) {
			Log.d("EmvL2", "aidSelect");
			// Returns the index passed to onAidSelect, or -1 when the 60 s timer fires first.
			aidSelect = -1;
			stepAidSelect = false;
			if(mAsyncEmvCallback != null){
				final Timer stepTimer = setTimeoutTask(60);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						mAsyncEmvCallback.aidSelect(terminalAidList, new AidSelectHandler() {
							@Override
							public void onAidSelect(int select) {
								Log.d("EmvL2", "onAidSelect--select index:"+select);
								stepTimer.cancel();
								aidSelect = select;
								stepAidSelect = true;
							}
						});
					}
				});
				while(!isTimeout && !stepAidSelect){
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			return aidSelect;
		}
		
		@Override
		public int lcdMsg(final byte[] id, final byte[] msg, final boolean result,
						  final int wait) {
			Log.d("EmvL2", "lcdMsg");
			// The wait value is only handed to the app; this step still uses the fixed 60-second
			// timer.
			lcdMsgSelect = -1;
			stepLcdMsg = false;
			if (mAsyncEmvCallback != null) {
				final Timer stepTimer = setTimeoutTask(60);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						mAsyncEmvCallback.lcdMsg(id, msg, result, wait, new LcdMsgHandler() {
							@Override
							public void onLcdMsg(int select) {
								lcdMsgSelect = select;
								stepTimer.cancel();
								stepLcdMsg = true;
							}
						});
					}
				});
				while(!isTimeout && !stepLcdMsg){
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			return lcdMsgSelect;
		}

		@Override
		public EmvRiskManageResult termRiskManage(final byte[] pan, final int panSN) {
			Log.d("EmvL2", "termRiskManage panSn =" +panSN);
			// On timeout or without a listener the kernel receives an amount of 0 and a blacklist
			// value of -1.
			termRiskManagerAmount = 0;
			termRiskManagerInBlack = -1;
			stepTermRiskManager = false;
			if (mAsyncEmvCallback != null) {
				final Timer stepTimer = setTimeoutTask(60);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						mAsyncEmvCallback.termRiskManager(pan, panSN, new TermRiskManageHandler() {
							@Override
							public void onTermRiskManager(long logAmount, int isInBlack) {
								stepTimer.cancel();
								termRiskManagerAmount = logAmount;
								termRiskManagerInBlack = isInBlack;
								stepTermRiskManager = true;
							}
						});
					}
				});
				while(!isTimeout && !stepTermRiskManager){
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			return new EmvRiskManageResult(termRiskManagerAmount, termRiskManagerInBlack);
		}
	
		@Override
		public int confirmEC() {
			Log.d("EmvL2", "confirmEC ");
			stepConfirmEC = false;
			confirmSelect = -1;
			if(mAsyncEmvCallback != null){
				final Timer stepTimer = setTimeoutTask(60);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						mAsyncEmvCallback.confirmEC(new ConfirmEcHandler() {
							@Override
							public void onConfirmEc(int select) {
								confirmSelect = select;
								stepTimer.cancel();
								stepConfirmEC = true;
							}
						});
					}
				});
				while(!isTimeout && !stepConfirmEC){
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			// With electronic cash supported by the start parameters, the value passed to
			// onConfirmEc is returned (-1 on timeout); without it, 1.
			return mIsSupportEC?confirmSelect:1;
		}

	}
	/**
	 * Holds the PAN of the latest pan confirm (sync) or issuer referral (async) prompt, built with
	 * the platform default charset.
	 */
	private String mPan = null;
	
	/**
	 * Forwards each kernel prompt straight to the sync listener on the kernel's own thread, with
	 * no posting, polling or timer, so the listener's return value goes back to the kernel
	 * unchanged.
	 */
	private class InnerSyncEmvCallback implements EmvCallback{

		@Override
		public EmvCallbackGetPinResult getPin(int type, int retryTimes) {
			// A null mSyncEmvCallback is not checked here; startProcess throws before the kernel
			// runs when the sync listener is null.
			return mSyncEmvCallback.getPin(type, retryTimes);
		}

		@Override
		public int deleteOfflineFailRec(byte[] record) {
			return 0;
		}

		@Override
		public int issuerReference(byte[] pan) {
			return mSyncEmvCallback.issuerReference(pan);
		}

		@Override
		public int accountTypeSelect() {
			return mSyncEmvCallback.accountTypeSelect();
		}

		@Override
		public int certConfirm(byte[] type, byte[] certNum) {
			return mSyncEmvCallback.certConfirm(type, certNum);
		}

		@Override
		public int aidSelect(String[] terminalAidList) {
			return mSyncEmvCallback.aidSelect(terminalAidList);
		}

		@Override
		public int lcdMsg(byte[] id, byte[] msg, boolean result, int wait) {
			return mSyncEmvCallback.lcdMsg(id, msg, result, wait);
		}

		@Override
		public EmvRiskManageResult termRiskManage(byte[] pan, int panSN) {
			return mSyncEmvCallback.termRiskManager(pan, panSN);
		}

		@Override
		public int panConfirm(byte[] pan) {
			// The PAN is saved before the listener is asked.
			mPan = new String(pan);
			return mSyncEmvCallback.panCofirm(pan);
		}

		@Override
		public int confirmEC() {
			return mSyncEmvCallback.confirmEC();
		}	
	}
}
