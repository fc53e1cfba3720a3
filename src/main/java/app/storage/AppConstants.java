/*
 * Holds process-wide state as public static fields. Fixed arrays hold menu and drawer titles,
 * paired by index with string resource ids. Mutable fields hold the bag, reorder items, addresses,
 * branches, discounts, price plan texts and flags, and any code in the process can read and write
 * them. Nothing synchronizes access to these fields, and all values return to their initial state
 * when the process restarts.
 */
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
     * Entry i of this array pairs with entry i of menuIcons, and both hold nine entries. Adding,
     * removing or reordering an entry in one array must be mirrored in the other, or titles and
     * icons go out of step.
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

    /**
     * The icons are string resource ids, not drawables, so they are resolved as text.
     */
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
     * Parallel by index to drawerTitles, with eight entries each.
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

    public static int bagDiscount = 0;
    /**
     * bagDiscount is set to 0 explicitly, and userCredit also starts at the int default of 0.
     */
    public static int userCredit;

    /**
     * Both stay null until some code assigns them, so readers must check for null.
     */
    public static Address selectedAddress;
    public static Address editedAddress;
    /**
     * Each list is created once and shared, so mutating one is seen by every reader, and replacing
     * the reference affects only code that reads the field afterwards.
     */
    public static List<Box> bagItems = new ArrayList<>();
    public static List<Box> reorderItems = new ArrayList<>();
    public static List<NotificationCard> branches = new ArrayList<>();
    public static List<DeviceInfo> discounts = new ArrayList<>();
    /**
     * Starts as an empty NotificationCard rather than null, so it can be read before any branch is
     * assigned.
     */
    public static NotificationCard currentBranch = new NotificationCard();

    /**
     * The price plan texts start as empty strings rather than null, so they can be read before the
     * branch list loads without a null check.
     */
    public static String pricePlanATag = "";
    public static String pricePlanAToast = "";
    public static String pricePlanBTag = "";
    public static String pricePlanBToast = "";
    public static String pricePlanBDescription = "";
    public static boolean addressSaved = false;
    public static boolean foodsMenuNameChanged = false;
    public static boolean branchesNameChanged = false;
}
