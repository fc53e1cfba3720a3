/*
 * Holds the integer data that code elsewhere uses when it looks up attribute values: arrays of
 * ids, named positions into those arrays, and a few single ids. A field named with a prefix and
 * IndexN holds the literal N, and every such N lies within the array that has the same prefix and
 * ends in Ids; for example, themeIndex126 is the last slot of the 127-entry themeIds. The single
 * ids at the end are final fields set in static initializer blocks, so they get their values when
 * the class is initialized, while the index constants are fixed at compile time.
 */
package app.resources;

/** Styleable attribute arrays, the indices of entries within them, and single resource ids. */
public final class ResourceIds {
    /**
     * The index fields have literal initializers, so each is a compile-time constant that the
     * compiler copies into every class that reads it. A new value here takes effect elsewhere only
     * after those classes are compiled again. Declarations of different prefixes are interleaved,
     * so the full set for one array has to be gathered by name.
     */
    public static final int dividerIndex3 = 3;
    /**
     * themeIds has 127 entries, so theme indices run from 0 to 126; themeIndex117 through
     * themeIndex126 name its last ten slots, the final one holding 2130904089.
     */
    public static final int themeIndex117 = 117;
    /**
     * inputIds has 23 entries, so input indices run from 0 to 22; inputIndex9 selects inputIds[9],
     * which is 16843235.
     */
    public static final int inputIndex9 = 9;
    /**
     * switchIds holds 16 entries, at indices 0 to 15. No switch index is named for slots 6 through
     * 9, so those four values can be reached only by a literal position.
     */
    public static final int switchIndex2 = 2;
    public static final int dividerIndex4 = 4;
    public static final int themeIndex118 = 118;
    public static final int inputIndex10 = 10;
    public static final int switchIndex3 = 3;
    public static final int dividerIndex5 = 5;
    public static final int themeIndex119 = 119;
    public static final int inputIndex11 = 11;
    public static final int switchIndex4 = 4;
    public static final int themeIndex120 = 120;
    public static final int inputIndex12 = 12;
    public static final int switchIndex5 = 5;
    /**
     * toolbarIndex0 through toolbarIndex7 cover all eight slots of toolbarIds; index 0 selects
     * 16842994.
     */
    public static final int toolbarIndex0 = 0;
    public static final int themeIndex121 = 121;
    public static final int inputIndex13 = 13;
    public static final int switchIndex10 = 10;
    public static final int toolbarIndex1 = 1;
    public static final int themeIndex122 = 122;
    public static final int inputIndex14 = 14;
    public static final int switchIndex11 = 11;
    public static final int toolbarIndex2 = 2;
    public static final int themeIndex123 = 123;
    public static final int inputIndex15 = 15;
    public static final int switchIndex12 = 12;
    public static final int toolbarIndex3 = 3;
    public static final int themeIndex124 = 124;
    public static final int inputIndex16 = 16;
    public static final int switchIndex13 = 13;
    public static final int toolbarIndex4 = 4;
    public static final int themeIndex125 = 125;
    public static final int inputIndex17 = 17;
    public static final int switchIndex14 = 14;
    public static final int toolbarIndex5 = 5;
    public static final int themeIndex126 = 126;
    public static final int inputIndex18 = 18;
    public static final int switchIndex15 = 15;
    public static final int toolbarIndex6 = 6;
    public static final int inputIndex19 = 19;
    public static final int toolbarIndex7 = 7;
    /**
     * iconIds, pagerStyleIds and marginIds each hold a single entry, so index 0 is the only valid
     * position in any of them.
     */
    public static final int iconIndex0 = 0;
    public static final int inputIndex20 = 20;
    /**
     * chipIds has 33 entries, at indices 0 to 32; chipIndex32 selects its last value, 2130904023.
     */
    public static final int chipIndex0 = 0;
    public static final int inputIndex21 = 21;
    public static final int chipIndex2 = 2;
    public static final int popupIndex1 = 1;
    public static final int listIndex0 = 0;
    public static final int inputIndex22 = 22;
    public static final int chipIndex3 = 3;
    public static final int popupIndex2 = 2;
    public static final int listIndex1 = 1;
    public static final int chipIndex4 = 4;
    public static final int popupIndex3 = 3;
    public static final int listIndex2 = 2;
    /**
     * badgeIds has nine entries, and names are given here only to slots 1, 5, 7 and 8.
     */
    public static final int badgeIndex1 = 1;
    public static final int chipIndex5 = 5;
    public static final int listIndex3 = 3;
    public static final int badgeIndex5 = 5;
    public static final int chipIndex6 = 6;
    public static final int cardIndex0 = 0;
    public static final int badgeIndex7 = 7;
    public static final int chipIndex7 = 7;
    public static final int cardIndex1 = 1;
    public static final int buttonIndex0 = 0;
    public static final int badgeIndex8 = 8;
    public static final int chipIndex8 = 8;
    public static final int cardIndex2 = 2;
    public static final int buttonIndex1 = 1;
    public static final int chipIndex9 = 9;
    public static final int cardIndex3 = 3;
    public static final int buttonIndex2 = 2;
    public static final int tabIndex0 = 0;
    public static final int chipIndex10 = 10;
    public static final int buttonIndex3 = 3;
    public static final int tabIndex2 = 2;
    public static final int chipIndex13 = 13;
    public static final int scrollIndex0 = 0;
    public static final int chipIndex14 = 14;
    public static final int scrollIndex1 = 1;
    public static final int textIndex0 = 0;
    public static final int fontIndex0 = 0;
    public static final int chipIndex15 = 15;
    public static final int scrollIndex2 = 2;
    public static final int textIndex1 = 1;
    public static final int fontIndex1 = 1;
    public static final int chipIndex16 = 16;
    public static final int scrollIndex3 = 3;
    public static final int textIndex2 = 2;
    public static final int chipIndex17 = 17;
    public static final int scrollIndex4 = 4;
    public static final int textIndex3 = 3;
    public static final int menuIndex0 = 0;
    public static final int chipIndex18 = 18;
    /**
     * attrIds has 29 entries, at indices 0 to 28. attrIndex26 selects 2130903922, the same value
     * that dividerIds holds at dividerIndex4, so an index has meaning only against the array that
     * shares its prefix.
     */
    public static final int attrIndex0 = 0;
    public static final int scrollIndex5 = 5;
    public static final int textIndex4 = 4;
    public static final int menuIndex1 = 1;
    public static final int chipIndex20 = 20;
    public static final int attrIndex1 = 1;
    public static final int scrollIndex6 = 6;
    public static final int textIndex5 = 5;
    public static final int menuIndex2 = 2;
    public static final int chipIndex21 = 21;
    public static final int attrIndex2 = 2;
    public static final int textIndex6 = 6;
    public static final int menuIndex3 = 3;
    public static final int chipIndex22 = 22;
    public static final int attrIndex3 = 3;
    /**
     * layoutIds has 22 entries, so indices up to 21 are valid, and the highest one named here is
     * layoutIndex19.
     */
    public static final int layoutIndex1 = 1;
    public static final int textIndex7 = 7;
    public static final int menuIndex4 = 4;
    public static final int chipIndex23 = 23;
    public static final int attrIndex7 = 7;
    public static final int layoutIndex2 = 2;
    public static final int textIndex8 = 8;
    public static final int menuIndex5 = 5;
    public static final int chipIndex24 = 24;
    public static final int attrIndex9 = 9;
    public static final int layoutIndex3 = 3;
    public static final int menuIndex6 = 6;
    public static final int chipIndex25 = 25;
    public static final int attrIndex10 = 10;
    public static final int layoutIndex4 = 4;
    public static final int sizeIndex0 = 0;
    public static final int menuIndex7 = 7;
    public static final int chipIndex26 = 26;
    public static final int attrIndex12 = 12;
    public static final int layoutIndex5 = 5;
    public static final int sizeIndex1 = 1;
    public static final int menuIndex8 = 8;
    public static final int chipIndex27 = 27;
    public static final int attrIndex13 = 13;
    public static final int layoutIndex6 = 6;
    public static final int menuIndex9 = 9;
    public static final int chipIndex28 = 28;
    public static final int attrIndex14 = 14;
    public static final int layoutIndex7 = 7;
    public static final int colorIndex0 = 0;
    public static final int menuIndex10 = 10;
    public static final int chipIndex29 = 29;
    public static final int attrIndex15 = 15;
    public static final int layoutIndex8 = 8;
    public static final int colorIndex1 = 1;
    public static final int menuIndex11 = 11;
    public static final int chipIndex30 = 30;
    public static final int attrIndex17 = 17;
    public static final int layoutIndex9 = 9;
    public static final int colorIndex2 = 2;
    public static final int menuIndex12 = 12;
    public static final int chipIndex31 = 31;
    public static final int attrIndex20 = 20;
    public static final int layoutIndex10 = 10;
    public static final int colorIndex3 = 3;
    public static final int menuIndex13 = 13;
    public static final int chipIndex32 = 32;
    public static final int attrIndex22 = 22;
    public static final int layoutIndex11 = 11;
    public static final int colorIndex4 = 4;
    /**
     * menuIds has 34 entries. Named menu indices cover 0 through 13, then jump to 31, 32 and 33,
     * its last three slots.
     */
    public static final int menuIndex31 = 31;
    public static final int attrIndex25 = 25;
    public static final int layoutIndex12 = 12;
    public static final int colorIndex5 = 5;
    public static final int menuIndex32 = 32;
    /**
     * sliderIds has five entries, and only slots 0 and 4 are named; sliderIndex4 selects
     * 2130903992.
     */
    public static final int sliderIndex0 = 0;
    public static final int attrIndex26 = 26;
    public static final int layoutIndex13 = 13;
    public static final int menuIndex33 = 33;
    public static final int sliderIndex4 = 4;
    public static final int attrIndex27 = 27;
    public static final int layoutIndex14 = 14;
    public static final int inputIndex0 = 0;
    public static final int attrIndex28 = 28;
    public static final int layoutIndex15 = 15;
    public static final int inputIndex1 = 1;
    public static final int spinnerIndex0 = 0;
    public static final int progressIndex0 = 0;
    public static final int layoutIndex18 = 18;
    public static final int inputIndex2 = 2;
    public static final int spinnerIndex1 = 1;
    public static final int progressIndex1 = 1;
    public static final int pagerStyleIndex0 = 0;
    public static final int layoutIndex19 = 19;
    public static final int inputIndex3 = 3;
    public static final int spinnerIndex2 = 2;
    public static final int progressIndex2 = 2;
    public static final int inputIndex4 = 4;
    public static final int spinnerIndex3 = 3;
    public static final int marginIndex0 = 0;
    public static final int themeIndex0 = 0;
    public static final int inputIndex5 = 5;
    public static final int spinnerIndex4 = 4;
    public static final int checkIndex0 = 0;
    public static final int themeIndex1 = 1;
    public static final int inputIndex6 = 6;
    public static final int checkIndex1 = 1;
    public static final int dividerIndex0 = 0;
    public static final int themeIndex86 = 86;
    public static final int inputIndex7 = 7;
    public static final int switchIndex0 = 0;
    public static final int checkIndex2 = 2;
    public static final int dividerIndex2 = 2;
    public static final int themeIndex116 = 116;
    public static final int inputIndex8 = 8;
    public static final int switchIndex1 = 1;
    /**
     * Each array below lists its ids in ascending numeric order, and each named index points at a
     * position in that order. Inserting, removing or reordering an entry therefore changes which
     * id every later index selects. If one entry were removed from attrIds, it would shrink to 28
     * slots, and attrIndex28 would then throw ArrayIndexOutOfBoundsException.
     */
    public static final int[] attrIds = { 2130903105, 2130903112, 2130903113, 2130903273, 2130903274, 2130903275, 2130903276, 2130903277, 2130903278, 2130903319, 2130903339, 2130903340, 2130903365, 2130903459, 2130903466, 2130903472, 2130903473, 2130903476, 2130903489, 2130903510, 2130903625, 2130903714, 2130903765, 2130903772, 2130903773, 2130903918, 2130903922, 2130904012, 2130904024 };
    public static final int[] pagerStyleIds = { 16842931 };
    public static final int[] marginIds = { 16843071 };
    /**
     * Ids recur across arrays at different positions. 2130903105 and 2130903112 fill slots 0 and 1
     * of both attrIds and dividerIds, while 2130903459 is attrIds[13] but dividerIds[3].
     */
    public static final int[] dividerIds = { 2130903105, 2130903112, 2130903234, 2130903459, 2130903922, 2130904024 };
    public static final int[] toolbarIds = { 16842994, 2130903162, 2130903163, 2130903613, 2130903614, 2130903710, 2130903857, 2130903860 };
    public static final int[] popupIds = { 16843033, 2130903876, 2130904010, 2130904011 };
    public static final int[] cardIds = { 16843074, 2130904006, 2130904007, 2130904008 };
    public static final int[] scrollIds = { 16842804, 16843117, 16843118, 16843119, 16843120, 16843666, 16843667 };
    /**
     * layoutIds shares its first value, 16842804, with scrollIds. It also contains the four values
     * that end switchIds (2130903436, 2130903445, 2130903962 and 2130903990), at layout slots 16,
     * 17, 20 and 21, where switchIds has them at slots 12 to 15.
     */
    public static final int[] layoutIds = { 16842804, 2130903099, 2130903100, 2130903101, 2130903102, 2130903103, 2130903349, 2130903350, 2130903351, 2130903352, 2130903354, 2130903355, 2130903356, 2130903357, 2130903368, 2130903414, 2130903436, 2130903445, 2130903533, 2130903606, 2130903962, 2130903990 };
    /**
     * themeIds is the longest array, with 127 entries to match the top theme index of 126. Its
     * slot 1, 16842926, is also badgeIds[0].
     */
    public static final int[] themeIds = { 16842839, 16842926, 2130903040, 2130903041, 2130903042, 2130903043, 2130903044, 2130903045, 2130903046, 2130903047, 2130903048, 2130903049, 2130903050, 2130903051, 2130903052, 2130903054, 2130903055, 2130903056, 2130903057, 2130903058, 2130903059, 2130903060, 2130903061, 2130903062, 2130903063, 2130903064, 2130903065, 2130903066, 2130903067, 2130903068, 2130903069, 2130903070, 2130903071, 2130903072, 2130903076, 2130903077, 2130903078, 2130903079, 2130903080, 2130903098, 2130903136, 2130903155, 2130903156, 2130903157, 2130903158, 2130903159, 2130903165, 2130903166, 2130903188, 2130903197, 2130903243, 2130903244, 2130903245, 2130903246, 2130903247, 2130903248, 2130903249, 2130903256, 2130903257, 2130903264, 2130903289, 2130903335, 2130903336, 2130903337, 2130903341, 2130903343, 2130903359, 2130903360, 2130903362, 2130903363, 2130903364, 2130903472, 2130903487, 2130903609, 2130903610, 2130903611, 2130903612, 2130903615, 2130903616, 2130903617, 2130903618, 2130903619, 2130903620, 2130903621, 2130903622, 2130903623, 2130903740, 2130903741, 2130903742, 2130903764, 2130903766, 2130903784, 2130903786, 2130903787, 2130903788, 2130903809, 2130903832, 2130903833, 2130903834, 2130903873, 2130903874, 2130903929, 2130903973, 2130903975, 2130903976, 2130903977, 2130903979, 2130903980, 2130903981, 2130903982, 2130903985, 2130903986, 2130904027, 2130904028, 2130904029, 2130904030, 2130904071, 2130904080, 2130904081, 2130904082, 2130904083, 2130904084, 2130904085, 2130904086, 2130904087, 2130904088, 2130904089 };
    public static final int[] iconIds = { 2130903082 };
    public static final int[] listIds = { 16843016, 2130903185, 2130903186, 2130903187 };
    public static final int[] buttonIds = { 16843015, 2130903160, 2130903167, 2130903168 };
    public static final int[] textIds = { 16842927, 16842948, 16843046, 16843047, 16843048, 2130903340, 2130903342, 2130903667, 2130903853 };
    public static final int[] sizeIds = { 16843436, 16843437 };
    public static final int[] colorIds = { 16842766, 16842960, 16843156, 16843230, 16843231, 16843232 };
    /**
     * inputIds shares 16842766 and 16842960 with colorIds. They sit at input slots 1 and 2 but at
     * color slots 0 and 1, so using colorIndex0 on inputIds would select a different id.
     */
    public static final int[] inputIds = { 16842754, 16842766, 16842960, 16843014, 16843156, 16843230, 16843231, 16843233, 16843234, 16843235, 16843236, 16843237, 16843375, 2130903053, 2130903073, 2130903075, 2130903085, 2130903272, 2130903482, 2130903483, 2130903722, 2130903851, 2130904032 };
    public static final int[] badgeIds = { 16842926, 16843052, 16843053, 16843054, 16843055, 16843056, 16843057, 2130903770, 2130903915 };
    public static final int[] tabIds = { 16843126, 16843465, 2130903730 };
    public static final int[] fontIds = { 2130903732, 2130903738 };
    /**
     * menuIds[0] is 16842970, the same value as sliderIds[1], so menuIndex0 and sliderIndex0 do
     * not select equal ids.
     */
    public static final int[] menuIds = { 16842970, 16843039, 16843296, 16843364, 2130903227, 2130903265, 2130903330, 2130903455, 2130903484, 2130903538, 2130903781, 2130903782, 2130903806, 2130903807, 2130903810, 2130903811, 2130903812, 2130903813, 2130903814, 2130903815, 2130903816, 2130903817, 2130903818, 2130903819, 2130903820, 2130903821, 2130903822, 2130903823, 2130903824, 2130903825, 2130903826, 2130903916, 2130903926, 2130904073 };
    public static final int[] spinnerIds = { 16842930, 16843126, 16843131, 16843362, 2130903765 };
    public static final int[] switchIds = { 16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105, 16843106, 16843107, 16843108, 16843692, 16844165, 2130903436, 2130903445, 2130903962, 2130903990 };
    /**
     * chipIds opens with 16842927, the same first value as textIds, so chipIndex0 and textIndex0
     * select equal ids from different arrays.
     */
    public static final int[] chipIds = { 16842927, 16843072, 2130903161, 2130903235, 2130903237, 2130903273, 2130903274, 2130903275, 2130903276, 2130903277, 2130903278, 2130903338, 2130903447, 2130903625, 2130903626, 2130903659, 2130903668, 2130903711, 2130903712, 2130903729, 2130903765, 2130903918, 2130903920, 2130903921, 2130904012, 2130904016, 2130904017, 2130904018, 2130904019, 2130904020, 2130904021, 2130904022, 2130904023 };
    public static final int[] sliderIds = { 16842752, 16842970, 2130903734, 2130903737, 2130903992 };
    public static final int[] progressIds = { 16842964, 2130903114, 2130903115 };
    public static final int[] checkIds = { 16842960, 16842994, 16842995 };

    /**
     * The value is assigned in a static block rather than in the declaration, so this is not a
     * compile-time constant. Readers load it from this class at run time, and it cannot serve as a
     * switch case label. Being final, it must be assigned exactly once, and the block below does
     * that.
     */
    public static final int resourceId;

    static {
        // Runs once, during class initialization, in source order together with the array
        // initializers above.
        resourceId = 2131099675;
    }

    public static final int otherResourceId;

    static {
        otherResourceId = 2131165211;
    }

    /**
     * Declared blank, so the compiler rejects any code path that leaves it unassigned or assigns
     * it twice; the shared block below sets it together with secondIdResourceId.
     */
    public static final int firstIdResourceId;

    public static final int secondIdResourceId;

    static {
        // The two id fields are assigned side by side in one block, so both are set by the time
        // class initialization finishes; their values differ by 570.
        firstIdResourceId = 2131230801;
        secondIdResourceId = 2131231371;
    }

    /**
     * The three layout fields follow the same pattern as the other single ids: they are declared
     * blank and filled in by one static block.
     */
    public static final int firstLayoutResourceId;

    public static final int secondLayoutResourceId;

    public static final int thirdLayoutResourceId;

    static {
        // These assignments take place at class initialization rather than at compile time. A
        // changed value reaches its readers without recompiling them, which is the opposite of how
        // the index constants behave.
        firstLayoutResourceId = 2131427330;
        secondLayoutResourceId = 2131427331;
        thirdLayoutResourceId = 2131427347;
    }

    public static final int stringResourceId;

    static {
        // Static initializers execute top to bottom, so this is the last field assigned when the
        // class initializes.
        stringResourceId = 2131755252;
    }
}
