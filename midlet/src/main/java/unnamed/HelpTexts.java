/*
 * Builds the help and about text as two public constants, each assembled once at class
 * initialisation from values the running MainMidlet reports. Each section is a line starting with
 * "$", then its body, then a "\n \n" separator. The rotation section of the help text appears only
 * where isRotateSupported() returns true. The static block assembles English variants from the
 * same sources but keeps them only in locals.
 */
package unnamed;

import com.talsavel.framework.GameLoop;
import com.talsavel.mnews.MainMidlet;

/**
 * Holds only static data, and every value depends on casting GameLoop.getInstance().getMidlet() to
 * MainMidlet, so if that midlet is another class, initialisation of this class fails.
 */
public final class HelpTexts {

    /**
     * Built at class load from GameLoop, so the registered midlet must already be a MainMidlet
     * when this class is first touched.
     */
    public static final String helpText = "$Di chuyển\n"
            + "Di chuyển theo chiều dọc bằng phím lên xuống\n \n"
            + "$Chọn\n"
            + "Ấn OK hoặc phím số tắt tương ứng\n \n"
            + "$Ẩn/hiện tiêu đề\n"
            + "Ẩn phím *\n \n"
            + (!((MainMidlet) GameLoop.getInstance().getMidlet()).isRotateSupported()
            ? ""
            : "$Xoay màn hình\n"
            + "Ấn phím #\n \n")
            + "$Chuyển bài\n"
            + "Trong màn hình đọc tin ấn phím trái/phải để xem tin trước/sau";
    /**
     * The version line reads the MIDlet-Version attribute through getAppProperty; if that
     * attribute is absent the call returns null, and string concatenation writes the word "null"
     * into the text.
     */
    public static final String aboutText =
            "$" + ((MainMidlet) GameLoop.getInstance().getMidlet()).getAppName() + "\n"
            + "$Version " + ((MainMidlet) GameLoop.getInstance().getMidlet()).getAppProperty("MIDlet-Version") + "\n \n"
            + "Dịch vụ đọc tin tức trên điện thoại di động của Báo NewsDaily\n \n"
            + "Ứng dụng thuộc quyền sở hữu của NewsDaily, sử dụng công nghệ của Acme Software\n \n"
            + "Khi sử dụng dịch vụ này, bạn đã đồng ý với những quy định ghi tại mobi.newsdaily.example/tos.html\n \n"
            + "$Hỗ trợ khách hàng\n"
            + "01.234-56-789\n";

    static {
        // English texts are built as well, but not used
        String englishHelpText = "$Navigation\n"
                + "Use Up key or Down key to navigate vertically\n \n"
                + "$Select\n"
                + "Use OK key or Select softkey\n \n"
                + "$Toggle full screen mode\n"
                + "Use * key\n \n"
                + (((MainMidlet) GameLoop.getInstance().getMidlet()).isRotateSupported()
                ? ""
                : "$Rotate\n"
                + "Use # key\n \n")
                + "$Go to next/previous news\n"
                + "Use Left/Right key to go to Next/Previous news while reading a news";
        // These two locals are discarded when the static block ends. In the English help, the
        // rotation block is added only when isRotateSupported() is false.
        String englishAboutText =
                "$" + ((MainMidlet) GameLoop.getInstance().getMidlet()).getAppName() + "\n"
                + "$Version " + ((MainMidlet) GameLoop.getInstance().getMidlet()).getAppProperty("MIDlet-Version") + "\n \n"
                + "Application is developed by Acme Software\n \n"
                + "Graphic, design, logo and trademark are property of Acme Software\n \n"
                + "Content provided by Partner Media " + ((MainMidlet) GameLoop.getInstance().getMidlet()).getAppProperty("Channel-source") + "\n \n"
                + "By using this application you must agree to terms of service written at " + ((MainMidlet) GameLoop.getInstance().getMidlet()).getAppProperty("Channel-tos")
                + "\n \n"
                + "$Customer support\n"
                + "Email to: " + ((MainMidlet) GameLoop.getInstance().getMidlet()).getSupportContact();
    }
}
