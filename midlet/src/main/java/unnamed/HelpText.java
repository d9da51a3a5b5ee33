/*
 * Builds the help and about texts once, while the class is initialized, from the running
 * MainMidlet. Both static fields and the static block cast GameLoop.getInstance().getMidlet() to
 * MainMidlet, so that call must already return one before HelpText is first used. Each section is
 * a '$'-prefixed title line followed by its text, and sections are separated by a line holding a
 * single space.
 */
package unnamed;

import com.talsavel.framework.GameLoop;
import com.talsavel.mnews.MainMidlet;

public final class HelpText {
	/**
	 * The rotate section is added only when isRotateSupported() is true; otherwise an empty string
	 * is appended, and the next title directly follows the preceding blank line.
	 */
	public static final String controlsHelp = new StringBuffer()
		.append("$Di chuyển")
		.append("\n" + "Di chuyển theo chiều dọc bằng phím lên xuống")
		.append("\n \n" + "$Chọn")
		.append("\n" + "Ấn OK hoặc phím số tắt tương ứng")
		.append("\n \n" + "$Ẩn/hiện tiêu đề")
		.append("\n" + "Ẩn phím *")
		.append("\n \n" + (!((MainMidlet)GameLoop.getInstance().getMidlet()).isRotateSupported() ? "" : "$Xoay màn hình\n" + "Ấn phím #\n \n"))
		.append("$Chuyển bài")
		.append("\n" + "Trong màn hình đọc tin ấn phím trái/phải để xem tin trước/sau")
		.toString();
	
	/**
	 * Values come from the application descriptor through getAppProperty; a missing property gives
	 * null, which StringBuffer appends as the text "null".
	 */
	public static final String aboutText = new StringBuffer()
		.append("$").append(((MainMidlet)GameLoop.getInstance().getMidlet()).getAppProperty("MIDlet-Name"))
		.append("\n").append("$Version ").append(((MainMidlet)GameLoop.getInstance().getMidlet()).getAppProperty("MIDlet-Version"))
		.append("\n \n").append("Bản quyền cung cấp dịch vụ của Northwind")
		.append("\n \n").append("Nội dung được tổng hợp bởi ").append(((MainMidlet)GameLoop.getInstance().getMidlet()).getAppProperty("Channel-source"))
		.append("\n \n").append("Ứng dụng được phát triển bởi Acme Soft")
		.append("\n \n").append("Khi sử dụng ứng dụng này, bạn đã đồng ý với những quy định ghi tại ").append(((MainMidlet)GameLoop.getInstance().getMidlet()).getAppProperty("Channel-tos"))
		.append("\n \n").append("$Hỗ trợ khách hàng")
		.append("\n" + "").append(((MainMidlet)GameLoop.getInstance().getMidlet()).getSupportContact())
		.toString();
	
	static {
		// English variants are built but not kept
		new StringBuffer()
			.append("$Navigation")
			.append("\n" + "Use Up key or Down key to navigate vertically")
			.append("\n \n" + "$Select")
			.append("\n" + "Use OK key or Select softkey")
			.append("\n \n" + "$Toggle full screen mode")
			.append("\n" + "Use * key")
			.append("\n \n" + (((MainMidlet)GameLoop.getInstance().getMidlet()).isRotateSupported() ? "" : "$Rotate\nUse # key\n \n"))
			.append("$Go to next/previous news")
			.append("\n" + "Use Left/Right key to go to Next/Previous news while reading a news")
			.toString();
		
		// These midlet calls still run during class initialization, so an exception here stops
		// HelpText from loading, even though nothing built here is kept.
		new StringBuffer()
			.append("$").append(((MainMidlet)GameLoop.getInstance().getMidlet()).getAppProperty("MIDlet-Name"))
			.append("\n").append("$Version ").append(((MainMidlet)GameLoop.getInstance().getMidlet()).getAppProperty("MIDlet-Version"))
			.append("\n \n").append("Application is developed by Acme Soft")
			.append("\n \n").append("Graphic, design, logo and trademark are property of Acme Soft")
			.append("\n \n").append("Content provided by Contoso ").append(((MainMidlet)GameLoop.getInstance().getMidlet()).getAppProperty("Channel-source"))
			.append("\n \n").append("By using this application you must agree to terms of service written at ").append(((MainMidlet)GameLoop.getInstance().getMidlet()).getAppProperty("Channel-tos"))
			.append("\n \n").append("$Customer support")
			.append("\n" + "Email to: ").append(((MainMidlet)GameLoop.getInstance().getMidlet()).getSupportContact())
			.toString();
	}
}
