package com.jalmetec.sso.client.utils;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.security.SecureRandom;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 验证码图片
 */
public class RandomValidateCode {
	/**
	 * 验证码在session中的属性名
	 */
	public static final String RANDOMCODEKEY = "RANDOMVALIDATECODEKEY";

	private static final String CHARS = "23456789ABCDEFGHJKLMNPQRSTUVWXYZ";
	private static final SecureRandom RANDOM = new SecureRandom();

	/**
	 * 生成4位随机验证码,存入session,以PNG输出
	 */
	public void getRandcode(HttpServletRequest request, HttpServletResponse response) throws Exception {
		BufferedImage image = new BufferedImage(80, 26, BufferedImage.TYPE_INT_RGB);
		Graphics g = image.getGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 80, 26);
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 18));
		StringBuilder code = new StringBuilder();
		for (int i = 0; i < 4; i++) {
			char c = CHARS.charAt(RANDOM.nextInt(CHARS.length()));
			code.append(c);
			// Channels below 150 keep the text dark against the white background.
			g.setColor(new Color(RANDOM.nextInt(150), RANDOM.nextInt(150), RANDOM.nextInt(150)));
			// 18-pixel steps fit four characters in the 80-pixel width.
			g.drawString(String.valueOf(c), 8 + i * 18, 20);
		}
		g.dispose();
		// Stored before the image is written, replacing any earlier code in the session.
		request.getSession().setAttribute(RANDOMCODEKEY, code.toString());
		ImageIO.write(image, "PNG", response.getOutputStream());
	}
}
