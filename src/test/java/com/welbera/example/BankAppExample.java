package com.welbera.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import com.melvitix.jsunion.common.peripheral.BankCardInfoBean;
import com.melvitix.jsunion.common.peripheral.IdentityInfoBean;
import com.melvitix.jsunion.common.peripheral.Task;
import com.melvitix.jsunion.common.peripheral.Task.Operate;
import com.welbera.device.WelberaPeripheral;
import com.welbera.standin.Bonded;
import com.welbera.standin.EmvChipCard;
import com.welbera.standin.F6Dispenser;
import com.welbera.standin.IdCard;
import com.welbera.standin.Vi218Pad;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: the bank app's part. It bonds the stand-in PIN pad and card dispenser, creates the
 * library's WelberaPeripheral, queues a PIN read, an IC-card read, an ID-card read and a
 * dispenser card read, and prints each result as the callbacks deliver it.
 * Run: mvn -B test -Dtest=BankAppExample
 */
@RunWith(RobolectricTestRunner.class)
public class BankAppExample {
	/**
	 * Counts tasks queued but not yet answered. Print lowers it once per callback, whether OK or
	 * ERROR.
	 */
	private int pending;

	@Test
	public void run() throws InterruptedException {
		Vi218Pad pad = Bonded.device("Vi218S-DEMO", "00:21:80:00:00:99", new Vi218Pad());
		Bonded.device("SYDCM-DEMO", "00:15:83:00:F6:99", new F6Dispenser(10, 10));
		pad.typePin("246810");
		pad.insertCard(new EmvChipCard("6214830000000046", "QIAN/QI", "300630"));
		pad.layIdCard(IdCard.resident("王五", '1', "01", "19800101", "广州市天河区", "440106198001011234",
				"天河分局", "20180101", "20380101"));

		WelberaPeripheral peripheral = new WelberaPeripheral(RuntimeEnvironment.getApplication());
		// Connect is queued before the dispenser read, and each task finishes before the next one
		// is added.
		for (Operate operate : new Operate[] {Operate.READ_PASSWORD, Operate.READ_IC_CARD, Operate.READ_IDENTITY,
				Operate.CARD_MACHINE_CONNECT, Operate.CARD_MACHINE_READCARD}) {
			pending++;
			peripheral.addTask(new Task(operate, data -> print("OK   ", data), error -> print("ERROR", error)));
			// the library keeps one task waiting per queue: let each run before queuing the next
			while (pending > 0) {
				// Runs the messages waiting on the main looper. This loop has no time limit, so a
				// task that never calls back keeps the example waiting forever.
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(10);
			}
		}
	}

	private void print(String kind, Bundle result) {
		// The operate entry leads the line and is skipped in the loop below.
		StringBuilder line = new StringBuilder(kind).append(' ').append(result.get("operate")).append(':');
		for (String key : result.keySet()) {
			if (!"operate".equals(key)) {
				Object value = result.get(key);
				if (value instanceof BankCardInfoBean) {
					value = "card " + ((BankCardInfoBean) value).cardNo;
				} else if (value instanceof IdentityInfoBean) {
					IdentityInfoBean id = (IdentityInfoBean) value;
					// A card read without a photo prints as no photo instead of failing on icon.
					value = id.fullName + " " + id.idNo
							+ (id.icon == null ? " no photo" : " photo " + id.icon.getWidth() + "x" + id.icon.getHeight());
				}
				line.append(' ').append(key).append('=').append(value);
			}
		}
		System.out.println(line);
		pending--;
	}
}
