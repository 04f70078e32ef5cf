/*
 * Runs a Wi-Fi speed test when the start button is tapped, but only after checking that Wi-Fi is
 * on and connected. Three background threads then run together: one does a ping, one does a
 * download through ReadFile, and one is a one-second ticker that posts UPDATE_SPEED to handler.
 * handler runs each sample from TrafficInfo.getNetSpeed into the max and average labels and the
 * gauge. Five seconds in, UPDATE_OVER ends the run if the download has not passed its total, and
 * UPDATE_DONE waits for the ping before UPDATE_FINISH restores the button. The threads and handler
 * share the fields isStart, pingFinish, delayNum, maxNum and list, and clearTest resets them
 * before each run.
 */
package com.velleria.wifizq.booster.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.ad.adcoresdk.manager.AdManager;
import com.ad.adcoresdk.manager.RHTcAgent;
import com.ad.adcoresdk.module.AdCallBack;
import com.velleria.wifizq.R;
import com.velleria.wifizq.booster.utils.LogUtil;
import com.velleria.wifizq.booster.utils.NetWorkSpeedInfo;
import com.velleria.wifizq.booster.utils.ReadFile;
import com.velleria.wifizq.booster.utils.TrafficInfo;
import com.velleria.wifizq.booster.utils.WifiUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class TestWifiFragment extends Fragment {

	private static String TAG = "WifiTestFragment";
	private MainActivity guide;
	private TextView maxSpeed, avgSpeed, tvTestBtn, tvDelayNum;
	private ImageView imageView;
	private LinearLayout lineLayStartTest, lineLayTestOver;
	private MyView wifiProgress;
	/**
	 * Static, and set in onCreate to the hosting MainActivity. Toasts and resource lookups go
	 * through it, so it must be set before the first tap.
	 */
	private static Context context;
	private static WifiUtils localWifiUtils;
	private ImageButton adBtn;
	private String url = "http://openbox.mobilem.360.cn/index/d/sid/3476132";

	byte[] imageData = null;
	/**
	 * 测速
	 */
	NetWorkSpeedInfo netWorkSpeedInfo = null;

	/**
	 * 开始测速和测速结束
	 */
	private boolean isStart;

	/**
	 * These are the message codes in handler's switch. The ticker sends UPDATE_SPEED, the 5-second
	 * timer sends UPDATE_OVER, testPing sends UPDATE_DELAY, and UPDATE_OVER chains to UPDATE_DONE
	 * and then UPDATE_FINISH.
	 */
	private final int UPDATE_SPEED = 1;
	private final int UPDATE_DONE = 0;
	private final int UPDATE_DELAY = 1003;
	private final int UPDATE_OVER = 1004;
	private final int UPDATE_FINISH = 1005;

	/**
	 * "0ms" means that no ping average has been parsed yet. The UPDATE_DONE poll compares against
	 * this exact string, so clearTest must reset it to the same text.
	 */
	private String delayNum = "0ms";

	private LayoutInflater inflater;
	/**
	 * The start angle of the next rotation in startAnimation. Each call rotates from here to the
	 * new end angle and then stores that end angle.
	 */
	private long begin = 0;
	long nowNum = 0;
	long avgNum = 0;
	long numberTotal = 0;
	/**
	 * Holds only the positive samples of the current run, so a zero reading does not pull the
	 * average down.
	 */
	List<Long> list = new ArrayList<Long>();
	private boolean pingFinish = false;
	/**
	 * The highest sample of the run. The ticker thread resets it at the start of each run, not
	 * clearTest.
	 */
	long maxNum = 0;

	@Override
	public View onCreateView(LayoutInflater inflater,
			 ViewGroup container,  Bundle savedInstanceState) {

		RHTcAgent.onPageStart(this);
		this.inflater = inflater;
		View v = inflater.inflate(R.layout.fragment_wifi_test, container, false);
		initialView(v);
		initListener();
		return v;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// guide is assigned only once. context is static, so it keeps pointing at the same
		// activity across instances.
		if (guide == null) {
			context = guide = (MainActivity) getActivity();
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	private void initialView(View mView) {
		lineLayStartTest = mView
				.findViewById(R.id.linLay_start_test);
		lineLayTestOver = mView
				.findViewById(R.id.linlay_test_over);
		maxSpeed = mView.findViewById(R.id.tv_test_wifi_max_speed);
		avgSpeed = mView.findViewById(R.id.tv_test_wifi_avg_speed);
		tvTestBtn = mView.findViewById(R.id.tv_test_btn);
		tvDelayNum = mView.findViewById(R.id.tv_test_wifi_delay_speed);
		wifiProgress = mView.findViewById(R.id.myview_wifi_speed);
		adBtn = mView.findViewById(R.id.ad_btn);

		// netWorkSpeedInfo is handed to ReadFile, which fills it, and UPDATE_OVER later compares
		// its finished byte count against its total.
		localWifiUtils = new WifiUtils(context);
		netWorkSpeedInfo=new NetWorkSpeedInfo();
		lineLayStartTest.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// When an ad is available, a type 4 ad is requested and a full ad is shown once it
				// loads. The test below goes ahead whether or not an ad shows.
				if (AdManager.getInstance().hasAd()) {
					AdManager.getInstance().showAd(4, getActivity(), new AdCallBack() {
						@Override
						public void onShow(View view, int type) {

						}

						@Override
						public void onError(int code, String message) {

						}

						@Override
						public void onClick(View view, int type) {

						}

						@Override
						public void onClose() {

						}

						@Override
						public void onLoaded() {
							AdManager.getInstance().showFullAd(getActivity());
						}

						@Override
						public void onSkip() {

						}
					}, null, 0, 0);
				}

				// Any state other than off or turning on goes on to the connection check.
				if (localWifiUtils.WifiCheckState() == WifiManager.WIFI_STATE_DISABLED) {
					Toast.makeText(context, "请先开启WIFI", Toast.LENGTH_SHORT).show();
				} else if (localWifiUtils.WifiCheckState() == WifiManager.WIFI_STATE_ENABLING) {
					Toast.makeText(context, "WiFi开启中请稍候", Toast.LENGTH_SHORT)
							.show();
				} else {
					if (!localWifiUtils.isConnectedOrConnecting()) {
						Toast.makeText(context, "请先连接WiFi", Toast.LENGTH_SHORT)
								.show();
					} else {
						// isStart blocks a second run while one is active; a repeat tap only shows
						// a toast. Only UPDATE_OVER clears it again.
						if (!isStart) {
							isStart = true;
							Drawable background = context.getResources()
									.getDrawable(
											R.drawable.wifi_test_start_btn_boder);
							lineLayStartTest.setBackgroundDrawable(background);
							tvTestBtn.setText("测速中···");

							// Reset before the threads start, so the first UPDATE_SPEED averages
							// only samples from this run.
							clearTest();

							/**
							 * 开始测试网络延迟，测试结束后显示数据
							 */
							new Thread() {
								@Override
								public void run() {
									Log.i("开始", "**********开始  延迟测试*******");
									// Blocks this thread until the ping process ends. pingFinish
									// and delayNum are written from here.
									testPing();
								}
							}.start();
							/**
							 * 执行测速
							 */
							new Thread() {
								@Override
								public void run() {
									Log.i("开始", "**********开始  ReadFile*******");
									imageData = ReadFile.getFileFromUrl(url,
											netWorkSpeedInfo);
								}
							}.start();

							/**
							 * 开始测速，5秒发送超时关闭请求
							 */
							new Thread() {
								@Override
								public void run() {
									maxNum = 0;

									// This timer is the time limit of the run. The loop below
									// keeps ticking until UPDATE_OVER clears isStart.
									handler.sendEmptyMessageDelayed(UPDATE_OVER,
											5000);
									Log.i("开始", "**********开始  netWorkSpeedInfo1*******");
									while (isStart) {
										try {
											// Sleeping comes first, so the first sample arrives
											// about a second after start, which gives roughly four
											// or five samples per run.
											sleep(1 * 1000);
										} catch (InterruptedException e) {
											e.printStackTrace();
										}
										handler.sendEmptyMessage(UPDATE_SPEED);
									}
								}
							}.start();

						} else {
							Toast.makeText(context, "测速已开始，请稍后!",
									Toast.LENGTH_SHORT).show();
						}
					}
				}

			}
		});
	}

	/**
	 * Built without a looper argument, so it uses the looper of the thread that constructs the
	 * fragment. Every view update from the worker threads goes through here.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case UPDATE_SPEED:
				LogUtil.i(TAG, "==== UPDATE_SPEED====== #maxNum="+maxNum);
				if (isStart) {
					nowNum = TrafficInfo.getNetSpeed();
					if (nowNum > 0) {
						list.add(nowNum);
					}
					Log.i("a", "nowNum****" + nowNum);
					// The sum is rebuilt from the whole list on each tick and then zeroed. For
					// example, samples 300, 500 and 700 give a total of 1500 and an average of
					// 500, shown as "500kb/s".
					for (long num : list) {
						numberTotal += num;
					}
					if (list.size() > 0) {
						avgNum = numberTotal / list.size();
					}
					numberTotal = 0;

					if (nowNum > maxNum) {
						maxNum = nowNum;
					}
					DecimalFormat df = new DecimalFormat("#.0");// 格式化小数
					// Values above 1024 are divided by 1024 and shown with one decimal. For
					// example, 1536 becomes "1.5M/s", while exactly 1024 stays as "1024kb/s".
					if (maxNum > 1024) {
						// 保留一位小数
						maxSpeed.setText(df.format((double) maxNum / 1024)
								+ "M/s");
					} else {
						maxSpeed.setText(maxNum + "kb/s");
					}
					if (avgNum > 1024) {
						avgSpeed
								.setText(df.format((double) avgNum / 1024) + "M/s");
					} else {
						avgSpeed.setText(avgNum + "kb/s");
					}
					// 时速
					wifiProgress.setProgress((int) maxNum);
				}
				break;

			case UPDATE_DONE:
				LogUtil.i(TAG, "==== UPDATE_DONE======");
				if(!pingFinish){
					new Thread() {
						@Override
						public void run() {
							// While the ping is still running, UPDATE_FINISH is posted once a
							// second until the ping finishes or a delay value has been parsed.
							while (!pingFinish && delayNum.equals("0ms")) {
								try {
									sleep(1 * 1000);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								handler.sendEmptyMessage(UPDATE_FINISH);
							}
						}
					}.start();
				}else{
					// The ping is already done, so the results appear at once without a poll
					// thread.
					handler.sendEmptyMessage(UPDATE_FINISH);
				}
				break;
			case UPDATE_DELAY:
				LogUtil.i(TAG, "==== UPDATE_DELAY======");
				// 网络延迟速率
				tvDelayNum.setText(delayNum);
				break;
			case UPDATE_OVER:
				LogUtil.i(TAG, "==== UPDATE_OVER====== #hadFinishedBytes="+netWorkSpeedInfo.hadFinishedBytes+" #totalBytes="+netWorkSpeedInfo.totalBytes+" #isStart="+isStart);
				// The isStart check makes a run that has already ended ignore this message. If
				// both byte counts are still 0, the condition is true and the run ends.
				if((netWorkSpeedInfo.hadFinishedBytes <= netWorkSpeedInfo.totalBytes)
						&& isStart){
					LogUtil.i(TAG, "timeout , colose");
					// Handled now, while isStart still lets the last sample count.
					handleMessage(obtainMessage(UPDATE_SPEED));
					// 读取文件超时
					netWorkSpeedInfo.hadFinishedBytes = 0;
					// This is handled after the current case returns. By then pingFinish is
					// normally already true, so UPDATE_DONE posts UPDATE_FINISH directly.
					handler.sendEmptyMessage(UPDATE_DONE);
					ReadFile.isOpen = false;
					// Cleared after the UPDATE_SPEED call above, so the ticker loop exits at its
					// next check.
					isStart = false;
					// Forcing this lets the queued UPDATE_DONE skip its poll thread even if the
					// ping has not returned yet.
					pingFinish = true;
				}
				break;
			case UPDATE_FINISH:

				LogUtil.i(TAG, "==== UPDATE_FINISH======");
				// 测试完成
				lineLayTestOver.setVisibility(View.VISIBLE);
				Drawable background = context.getResources().getDrawable(
						R.drawable.booster_btn_boder);
				lineLayStartTest.setBackgroundDrawable(background);
				tvTestBtn.setText("开始测速");

				/**
				 * 显示广告
				 */
				if (AdManager.getInstance().hasAd()) {
					AdManager.getInstance().showFullAd(getActivity());
				}
				/**
				 * 报错
				 */
				if(maxNum<1){
					Toast.makeText(context,
							"测试异常，请切换网络后重试!",
							Toast.LENGTH_SHORT).show();
				}
				break;

			default:
				break;
			}

		}
	};

	/**
	 * Resets the samples, the labels, the delay text and the gauge, and hides the result panel. It
	 * runs at the start of each test and whenever the fragment becomes visible.
	 */
	private void clearTest() {
		list.clear();
		nowNum = 0;
		avgNum = 0;
		numberTotal = 0;
		delayNum = "0ms";
		maxSpeed.setText(nowNum + " kb/s");
		avgSpeed.setText(avgNum + " kb/s");
		lineLayTestOver.setVisibility(View.GONE);

		tvDelayNum.setText(delayNum);
		wifiProgress.setProgress(0);
	}

	/**
	 * 启动旋转动画
	 */
	protected void startAnimation(double angle) {
		AnimationSet set = new AnimationSet(true);
		// begin and end are angles from getDuShu. The pivot at 1.0f, 1.0f relative to the view
		// puts the rotation on its bottom-right corner.
		int end = getDuShu(angle);
		Log.i("", "********************begin:" + begin + "***end:" + end);
		RotateAnimation rotate = new RotateAnimation(begin,
				end, Animation.RELATIVE_TO_SELF, 1.0f,
				Animation.RELATIVE_TO_SELF, 1.0f);
		rotate.setDuration(1000);
		set.addAnimation(rotate);
		imageView.startAnimation(set);
		begin = end;
	}

	/**
	 * 网络延时
	 */
	private void testPing() {
		pingFinish = false;
		Process process = null;
		try {
			// -c 3 表示 ping 3 次
			process = Runtime.getRuntime()
					.exec("ping -c 3 www.baidu.com");
			BufferedReader buf = new BufferedReader(new InputStreamReader(
					process.getInputStream()));
			String str;
			while ((str = buf.readLine()) != null) {
				LogUtil.i(TAG, "#str="+str);
				if (str.contains("avg")) {
					int i = str.indexOf("/", 20);
					int j = str.indexOf(".", i);
					delayNum = str.substring(i + 1, j);
					delayNum = delayNum + "ms";
					LogUtil.i(TAG, "#delayNum="+delayNum);
					handler.sendEmptyMessage(UPDATE_DELAY);
				}
			}
			// Reached only after the process output closes, so the delay label has already been
			// posted if a summary line was found.
			pingFinish = true;
		} catch (Exception e) {
			e.printStackTrace();
			// pingFinish is set on both paths, so the UPDATE_DONE poll always ends.
			pingFinish = true;
		} finally {
			if (process != null) {
				// Destroyed on every path, so a failed read does not leave the process running.
				process.destroy();
			}
		}

	}

	/**
	 * 广告点击
	 */
	private void initListener() {
		if (AdManager.getInstance().hasAd()) {
			adBtn.setOnClickListener(adBtnOnclick);
		} else {
			adBtn.setVisibility(View.GONE);
		}
	}

	private View.OnClickListener adBtnOnclick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			AdManager.getInstance().showAd(1, getActivity(), null, null, 0, 0);
		}
	};


	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		LogUtil.i(TAG, "setUserVisibleHint=="+isVisibleToUser);
		if(isVisibleToUser){
			// Runs before super, so the labels are reset every time the fragment becomes visible.
			clearTest();
		}
		super.setUserVisibleHint(isVisibleToUser);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		RHTcAgent.onPageEnd(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		RHTcAgent.onPageStart(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		RHTcAgent.onPageEnd(this);
	}

	/**
	 * 速度与角度按照线性比例进行一一设置
	 */
	private int getDuShu(double nowTraffic) {
		if (nowTraffic >= 0 && nowTraffic <= 512) {
			return (int) (nowTraffic / 128 * 15);
		}

		else if (nowTraffic > 512 && nowTraffic <= 1024) {
			return (int) (30 + nowTraffic / 256 * 15);
		} else if (nowTraffic > 1024 && nowTraffic <= 10240) {
			return (int) (80 + nowTraffic / 512 * 5);
		} else {
			return 180;
		}
	}
}
