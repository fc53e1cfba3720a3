package app.storage;

import com.melnevik.onlineorder.R;

import java.util.ArrayList;
import java.util.List;

import app.model.Box;
import app.model.DeviceInfo;
import app.model.NotificationCard;
import app.model.Address;

public class AppConstants {

    /**
     * menuTitles and menuIcons are parallel arrays. Entry i's title goes with icon i, so both must
     * keep the same length and order: nine entries, with logout last.
     */
    public static final String[] menuTitles = {
            "مشخصات من",
            "آدرس های من",
            "سفارشات من",
            "رویداد ها",
            "تخفیف ها",
            "راهنما",
            "بازخورد",
            "درباره ما",
            "خروج از حساب کاربری"
    };

    public static final int[] menuIcons = new int[]{
            R.string.ProfileIcon,
            R.string.AddressIcon,
            R.string.MyOrderIcon,
            R.string.EventIcon,
            R.string.DiscountIcon,
            R.string.HelpIcon,
            R.string.FeedbackIcon,
            R.string.ContactUsIcon,
            R.string.ExitIcon
    };

    // Same as menuTitles without the logout entry
    public static final String[] drawerTitles = {
            "مشخصات من",
            "آدرس های من",
            "سفارشات من",
            "رویداد ها",
            "تخفیف ها",
            "راهنما",
            "بازخورد",
            "درباره ما"
    };

    /**
     * Parallel to drawerTitles. This is menuIcons without ExitIcon, so both drawer arrays have
     * eight entries in the same order.
     */
    public static final int[] drawerIcons = new int[]{
            R.string.ProfileIcon,
            R.string.AddressIcon,
            R.string.MyOrderIcon,
            R.string.EventIcon,
            R.string.DiscountIcon,
            R.string.HelpIcon,
            R.string.FeedbackIcon,
            R.string.ContactUsIcon,
    };

    /**
     * Starts at 0, the first menu entry.
     */
    public static int selectedMenu = 0;
    public static int selectedIndex;

    public static Address currentStop;
    public static Address nextStop;
    public static List<Box> notifications = new ArrayList<>();
    public static List<Box> pendingPopups = new ArrayList<>();
    public static List<NotificationCard> favoriteItems = new ArrayList<>();
    public static List<DeviceInfo> menuEntries = new ArrayList<>();
    public static NotificationCard currentItem = new NotificationCard();

    /**
     * Session fields start as empty strings rather than null, so they can be read before login
     * without a null check.
     */
    public static String userId = "";
    public static String firstName = "";
    public static String email = "";
    public static String token = "";
    public static String password = "";
    public static boolean loggedIn = false;
    public static boolean refreshing = false;
    public static boolean dataLoaded = false;
}
