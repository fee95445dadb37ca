package com.welbera.printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.welbera.interfaces.implement.Printer;
import com.welbera.standin.Bonded;
import com.welbera.standin.PrinterDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class PrinterTest {
	private PrinterDevice printer;

	@Before
	public void bondPrinter() {
		// Clears the BluetoothPrinter singleton, so getBluetoothPrinter builds a new one with this
		// test's handler and bonded device.
		ReflectionHelpers.setStaticField(BluetoothPrinter.class, "mBluetoothPrinter", null);
		printer = Bonded.device("VMP02-B", "00:50:50:00:00:02", new PrinterDevice());
	}

	/** 异步打印: 文本以GBK送到打印机, 处理器收到打印成功 */
	@Test
	public void startPrintReportsSuccess() throws Exception {
		final AtomicInteger state = new AtomicInteger(-1);
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// Only the message code is kept; -1 means nothing has arrived yet.
				state.set(msg.what);
			}
		};
		BluetoothPrinter.getBluetoothPrinter(RuntimeEnvironment.getApplication(), handler).startPrint("交易凭条 100.00元");
		// Polls up to 300 times at 10 ms, about three seconds, idling the paused main looper each
		// time so the posted message gets handled.
		for (int i = 0; i < 300 && state.get() < 0; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertEquals(PrintStates.PRINT_SUCCESS, state.get());
		// startPrint appends three line feeds to the text, whereas bluePrint below sends the text
		// unchanged.
		assertEquals("交易凭条 100.00元\n\n\n", printer.printed());
	}

	/** 同步打印: 成功为 "1" */
	@Test
	public void printerPrintsSynchronously() {
		Printer p = new Printer();
		assertTrue(p.openBlue());
		assertEquals("1", p.bluePrint("凭条"));
		p.stopdevice();
		assertEquals("凭条", printer.printed());
	}
}
