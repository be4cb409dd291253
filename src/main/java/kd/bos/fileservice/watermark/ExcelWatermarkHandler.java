/*
 * Renders a watermark as a 440x120 transparent PNG tile, choosing a text, image, image-above-text
 * or image-left-of-text layout from the parameter's type. watermark runs one draw method into an
 * in-memory buffer and returns the PNG bytes as a stream. Each draw method paints its content
 * twice, at (0,30) and (220,90), after initGraphics has set the font, colour, rotation, alpha and
 * antialiasing. The font is loaded once per class from a bundled TrueType resource.
 */
package kd.bos.fileservice.watermark;

import java.awt.AlphaComposite;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import javax.imageio.ImageIO;

import kd.bos.fileservice.enums.WatermarkType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ExcelWatermarkHandler implements IWatermarkHandler {

	private static Log logger = LogFactory.getLog(ExcelWatermarkHandler.class);

	/**
	 * Shared by all instances. It stays null if the resource cannot be loaded, since the static
	 * block only logs the error, and initGraphics then keeps the default font of the Graphics2D.
	 */
	private static Font font;

	static {
		try (InputStream stream = ExcelWatermarkHandler.class.getResourceAsStream("/resources/SIMHEI.TTF");) {
			font = Font.createFont(Font.TRUETYPE_FONT, stream);
		} catch (Exception e) {
			logger.error("create font failed. ", e);
		}
	}

	@Override
	public InputStream watermark(Map<String, Object> params, InputStream origin, WatermarkParameter watermarkParameter) throws IOException {
		ByteArrayInputStream in = null;
		Integer type = watermarkParameter.getType();
		try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream();) {
			// The type is matched against WatermarkType ordinals, so reordering the enum changes
			// which layout a stored number selects.
			if (WatermarkType.TEXT.ordinal() == type) {
				drawWatermarkTxt(outputStream, watermarkParameter);
			} else if (WatermarkType.IMG.ordinal() == type) {
				drawWatermarkImg(outputStream, watermarkParameter);
			} else if (WatermarkType.UP_IMG_UNDER_TEXT.ordinal() == type) {
				drawWatermarkUpImgUnderTxt(outputStream, watermarkParameter);
			} else if (WatermarkType.LEFT_IMG_RIGHT_TEXT.ordinal() == type) {
				drawWatermarkLeftImgRightTxt(outputStream, watermarkParameter);
			}
			// Nothing is written when no type matches, so the method then returns null rather than
			// an empty stream.
			if (outputStream.size() != 0) {
				in = new ByteArrayInputStream(outputStream.toByteArray());
			}
		}
		return in;
	}

	private void drawWatermarkTxt(OutputStream outputStream, WatermarkParameter watermarkParameter) throws IOException {
		// drawString takes baseline coordinates, so each copy of the text sits just above y=30 and
		// y=90, while the image layouts use the same points as the images' top edges.
		BufferedImage bufImg = new BufferedImage(440, 120, BufferedImage.TYPE_INT_ARGB);
		// 画图的二维环境
		Graphics2D g = bufImg.createGraphics();
		initGraphics(g, watermarkParameter);
		// 画水印文字1
		g.drawString(watermarkParameter.getText(), 0, 30);
		// 画水印文字2
		g.drawString(watermarkParameter.getText(), 220, 90);
		g.dispose();
		ImageIO.write(bufImg, "png", outputStream);
		logger.info("ExcelWatermarkHandler.drawWatermarkTxt success. ");
	}

	private void drawWatermarkImg(OutputStream outputStream, WatermarkParameter watermarkParameter) throws IOException {
		BufferedImage srcImg = ImageIO.read(watermarkParameter.getImage());
		int iconWidth = srcImg.getWidth(null);
		int iconHeight = srcImg.getHeight(null);
		BufferedImage bufImg = new BufferedImage(440, 120, BufferedImage.TYPE_INT_ARGB);
		// 画图的二维环境
		Graphics2D g = bufImg.createGraphics();
		initGraphics(g, watermarkParameter);

		// Images taller than 30 pixels are scaled to a height of 30, keeping the aspect ratio with
		// integer truncation. For example, a 120x60 icon becomes 60x30 and a 100x45 icon becomes
		// 66x30. Smaller images are drawn at their natural size.
		if (iconHeight > 30) {
			int width = 30 * iconWidth / iconHeight;
			// 画水印图片1
			g.drawImage(srcImg, 0, 30, width, 30, null);
			// 画水印图片2
			g.drawImage(srcImg, 220, 90, width, 30, null);
		} else {
			// 画水印图片1
			g.drawImage(srcImg, 0, 30, null);
			// 画水印图片2
			g.drawImage(srcImg, 220, 90, null);
		}
		g.dispose();
		ImageIO.write(bufImg, "png", outputStream);
		logger.info("ExcelWatermarkHandler.drawWatermarkImg success. ");
	}

	private void drawWatermarkUpImgUnderTxt(OutputStream outputStream, WatermarkParameter watermarkParameter) throws IOException {
		String txtWatermark = watermarkParameter.getText();
		BufferedImage srcImg = ImageIO.read(watermarkParameter.getImage());
		int iconWidth = srcImg.getWidth(null);
		int iconHeight = srcImg.getHeight(null);
		BufferedImage bufImg = new BufferedImage(440, 120, BufferedImage.TYPE_INT_ARGB);
		// 画图的二维环境
		Graphics2D g = bufImg.createGraphics();
		initGraphics(g, watermarkParameter);
		if (iconHeight > 30) {
			int width = 30 * iconWidth / iconHeight;
			// 画水印图片1
			g.drawImage(srcImg, 0, 30, width, 30, null);
			// In the scaled case the baseline is 15 pixels below the image's bottom edge
			// (30+30+15=75); the second copy uses 90+30+15=135.
			g.drawString(txtWatermark, 0, 75);
			// 画水印图片2
			g.drawImage(srcImg, 220, 90, width, 30, null);
			g.drawString(txtWatermark, 220, 135);
		} else {
			// 画水印图片1
			g.drawImage(srcImg, 0, 30, null);
			// In the unscaled case the baseline is 5 pixels under the image; for example, a
			// 20-pixel-high icon gives 55 and 115.
			g.drawString(txtWatermark, 0, 30 + iconHeight + 5);
			// 画水印图片2
			g.drawImage(srcImg, 220, 90, null);
			g.drawString(txtWatermark, 220, 90 + iconHeight + 5);
		}
		g.dispose();
		ImageIO.write(bufImg, "png", outputStream);
		logger.info("ExcelWatermarkHandler.drawWatermarkUpImgUnderTxt success. ");
	}

	private void drawWatermarkLeftImgRightTxt(OutputStream outputStream, WatermarkParameter watermarkParameter) throws IOException {
		String txtWatermark = watermarkParameter.getText();
		BufferedImage srcImg = ImageIO.read(watermarkParameter.getImage());
		int iconWidth = srcImg.getWidth(null);
		int iconHeight = srcImg.getHeight(null);
		BufferedImage bufImg = new BufferedImage(440, 120, BufferedImage.TYPE_INT_ARGB);
		// 画图的二维环境
		Graphics2D g = bufImg.createGraphics();
		initGraphics(g, watermarkParameter);
		if (iconHeight > 30) {
			int width = 30 * iconWidth / iconHeight;
			// 画水印图片1
			g.drawImage(srcImg, 0, 30, width, 30, null);
			// The text starts 5 pixels right of the scaled image, so a width of 60 gives x=65.
			// Baseline 45 is the vertical middle of the 30-pixel image at y=30.
			g.drawString(txtWatermark, 0 + width + 5, 45);
			// 画水印图片2
			g.drawImage(srcImg, 220, 90, width, 30, null);
			g.drawString(txtWatermark, 220 + width + 5, 105);
		} else {
			// 画水印图片1
			g.drawImage(srcImg, 0, 30, null);
			// In the unscaled case x is the icon width plus 5. The baselines stay fixed at 40 and
			// 100, 10 pixels below each image top, whatever the icon height.
			g.drawString(txtWatermark, 0 + iconWidth + 5, 40);
			// 画水印图片2
			g.drawImage(srcImg, 220, 90, null);
			g.drawString(txtWatermark, 220 + iconWidth + 5, 100);
		}
		g.dispose();
		ImageIO.write(bufImg, "png", outputStream);
		logger.info("ExcelWatermarkHandler.drawWatermarkLeftImgRightTxt success. ");
	}

	private void initGraphics(Graphics2D g, WatermarkParameter watermarkParameter) {
		if (font != null) {
			// The size comes from the parameter, while the style is always plain.
			g.setFont(font.deriveFont(Font.PLAIN, watermarkParameter.getSize()));
		}
		// The colour, the rotation and the alpha composite apply only to what is drawn afterwards,
		// which is why every draw method calls this before painting. The rotation is minus
		// getRotation degrees about (55,15); for example, a rotation of 30 tilts the content 30
		// degrees counterclockwise on screen. On the transparent canvas, DST_ATOP with getAlpha
		// leaves each drawn pixel in its source colour, with its opacity scaled by that alpha.
		g.setColor(watermarkParameter.getColor());
		// 按参数角度旋转
		g.rotate(Math.toRadians(-watermarkParameter.getRotation()), 55, 15);
		// 设置水印透明度
		g.setComposite(AlphaComposite.getInstance(AlphaComposite.DST_ATOP, watermarkParameter.getAlpha()));
		// 抗锯齿
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
	}

}
