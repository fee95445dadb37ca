package com.welbera.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.melvitix.jsunion.common.peripheral.IdentityInfoBean;

/**
 * 身份证正反面处理
 */
public class IDCardUtil {
	/**
	 * 身份证正面图片处理
	 * 
	 * @param bean
	 * @param bpBefore
	 * @return
	 */
	public static Bitmap getIDCardImgBefore(IdentityInfoBean bean, Bitmap bpBefore) {
		// The portrait is a copy of bean.icon, with its near-white background made transparent by
		// getImageToChange. It is then scaled to 145x185 by BitmapUtils.zoomImage and drawn at
		// (310, 38).
		Bitmap oldHeadImg = Bitmap.createBitmap(bean.icon);
		Bitmap newHeadImg = getImageToChange(oldHeadImg);
		Bitmap lastHeadImg = BitmapUtils.zoomImage(newHeadImg, 145, 185);
		Bitmap target = Bitmap.createBitmap(485, 306, Bitmap.Config.ARGB_8888);
		Bitmap old = Bitmap.createScaledBitmap(bpBefore, 485, 306, false);
		Paint p = new Paint();
		p.setAntiAlias(true);
		p.setTypeface(Typeface.DEFAULT_BOLD);
		p.setColor(Color.BLACK);
		p.setTextSize(16);
		String name = bean.fullName;
		String gender = bean.sex == 1 ? "男" : "女";
		String nation = bean.nation;
		// birthday must be at least 8 characters in yyyyMMdd order. For example, "19900105" gives
		// year "1990", month "01" trimmed to "1" and day "05" trimmed to "5". A shorter string
		// throws StringIndexOutOfBoundsException.
		String bornYear = bean.birthday.substring(0, 4);
		String bornMouth = bean.birthday.substring(4, 6);
		if (bornMouth.length() == 2 && bornMouth.startsWith("0")) {
			bornMouth = bornMouth.substring(1);
		}
		String bornDate = bean.birthday.substring(6);
		if (bornDate.length() == 2 && bornDate.startsWith("0")) {
			bornDate = bornDate.substring(1);
		}
		String address = bean.idAddr;
		String bornId = bean.idNo;
		Canvas canvas = new Canvas(target);
		// The whole card area is first filled black with p. The template, scaled to 485x306, is
		// then drawn over it at the origin, so the text drawn afterwards lands on the template.
		canvas.drawRect(0, 0, 485, 306, p);
		p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		TextPaint textPaint = new TextPaint();
		textPaint.setColor(Color.BLACK);
		textPaint.setAntiAlias(true);
		canvas.drawBitmap(old, 0, 0, textPaint);
		textPaint.setTextSize(23);
		canvas.drawText(name, 90, 58, textPaint);
		textPaint.setTextSize(20);
		canvas.drawText(gender, 90, 96, textPaint);
		canvas.drawText(nation, 195, 96, textPaint);
		canvas.drawText(bornMouth, 170, 134, textPaint);
		canvas.drawText(bornDate, 215, 134, textPaint);
		canvas.drawText(bornYear, 90, 134, textPaint);
		canvas.drawText(bornId, 168, 271, textPaint);
		// The address wraps at 220 pixels (20 * 11) and is drawn at (90, 157). save and restore
		// undo the translate, so the portrait below is placed in unshifted coordinates.
		StaticLayout layout = new StaticLayout(address, textPaint, 20 * 11, Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, true);
		canvas.save();
		canvas.translate(90, 157);
		layout.draw(canvas);
		canvas.restore();
		canvas.drawBitmap(lastHeadImg, 310, 38, null);
		// The finished card gets corners of radius 12 through bimapRound, which also converts it
		// to ARGB_4444.
		return bimapRound(target, 12);
	}

	/**
	 * 身份证反面图片处理
	 * 
	 * @param bean
	 * @param bpAfter
	 * @return
	 */
	public static Bitmap getIDCardImgAfter(IdentityInfoBean bean, Bitmap bpAfter) {
		Paint p = new Paint();
		p.setAntiAlias(true);
		p.setTypeface(Typeface.DEFAULT_BOLD);
		p.setColor(Color.BLACK);
		p.setTextSize(16);
		// target starts as a blank rounded bitmap. The back template, the issuing authority text
		// and the validity text (both at x 200) are drawn onto it, and the result is rounded
		// again.
		Bitmap target = bimapRound(Bitmap.createBitmap(485, 306, Bitmap.Config.ARGB_8888), 12f);
		Bitmap bpAfterImg = Bitmap.createScaledBitmap(bpAfter, 485, 306, false);

		String srcGov = bean.idOrg;
		String userTime = bean.strValidity;

		Canvas canvas = new Canvas(target);
		canvas.drawRect(0, 0, 485, 306, p);
		p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		TextPaint textPaint = new TextPaint();
		textPaint.setColor(Color.BLACK);
		textPaint.setTextSize(20);
		textPaint.setAntiAlias(true);
		canvas.drawBitmap(bpAfterImg, 0, 0, textPaint);
		canvas.drawText(srcGov, 200, 232, textPaint);
		canvas.drawText(userTime, 200, 272, textPaint);
		return bimapRound(target, 12f);
	}

	/**
	 * 证件照片头像白色背景颜色去除处理
	 * 
	 * @param mBitmap
	 * @return
	 */
	public static Bitmap getImageToChange(Bitmap mBitmap) {
		Bitmap createBitmap = Bitmap.createBitmap(mBitmap.getWidth(), mBitmap.getHeight(), Bitmap.Config.ARGB_8888);
		int a, r, g, b, caidu;
		int mWidth = 0;
		int mHeight = 0;
		if (null == mBitmap) {
			return createBitmap;
		} else {
			mWidth = mBitmap.getWidth();
			mHeight = mBitmap.getHeight();
			for (int i = 0; i < mHeight; i++) {
				for (int j = 0; j < mWidth; j++) {
					int color = mBitmap.getPixel(j, i);
					g = Color.green(color);
					r = Color.red(color);
					b = Color.blue(color);
					a = Color.alpha(color);
					// A pixel becomes fully transparent only when red and blue are at least 245
					// and green is at least 250. For example, (250, 252, 248) is cleared, while
					// (240, 255, 255) keeps its alpha. Channel values are otherwise copied
					// unchanged.
					if (g >= 250 && r >= 245 && b >= 245) {
						a = 0;
					}
					caidu = Color.argb(a, r, g, b);
					createBitmap.setPixel(j, i, caidu);
				}
			}
		}
		return createBitmap;
	}

	/**
	 * 身份证图片圆角处理
	 * 
	 * @param mBitmap
	 * @param index
	 * @return
	 */
	public static Bitmap bimapRound(Bitmap mBitmap, float index) {
		Bitmap bitmap = Bitmap.createBitmap(mBitmap.getWidth(), mBitmap.getHeight(), Bitmap.Config.ARGB_4444);
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		Rect rect = new Rect(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
		RectF rectf = new RectF(rect);
		// The canvas is cleared to transparent and an anti-aliased rounded rectangle of radius
		// index is drawn. SRC_IN then keeps source pixels only where that rectangle is opaque, so
		// the corners end up transparent. The ARGB_4444 output keeps 4 bits per channel.
		canvas.drawARGB(0, 0, 0, 0);
		canvas.drawRoundRect(rectf, index, index, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(mBitmap, rect, rect, paint);
		return bitmap;
	}
}
