/*
 * Holds fixed int arrays as public static final fields, one array per group name. Within every
 * array the values run in ascending order. Smaller values, in the 168xxxxx range, always come
 * before the larger values, in the 2130968xxx–2130969xxx range. Several arrays share values, and
 * some share whole runs. Because the field is final but the array contents are not, the arrays are
 * shared by reference between all readers.
 */
package com.garvelin.media.subtitlesapi;

public final class R$styleable {
    /**
     * The 29 values include the run 2130968930–2130968935, which appears again in
     * materialCardAttrs.
     */
    public static final int[] themeAttrs = new int[]{2130968686, 2130968693, 2130968694, 2130968930, 2130968931, 2130968932, 2130968933, 2130968934, 2130968935, 2130968978, 2130969003, 2130969004, 2130969037, 2130969150, 2130969157, 2130969165, 2130969166, 2130969170, 2130969185, 2130969208, 2130969325, 2130969477, 2130969530, 2130969547, 2130969548, 2130969658, 2130969662, 2130969783, 2130969796};
    /**
     * A single value that also opens menuAttrs and fragmentAttrs.
     */
    public static final int[] listItemAttrs = new int[]{16842931};
    public static final int[] dividerAttrs = new int[]{16843071};
    /**
     * A zero-length array, so callers get an empty non-null array instead of null.
     */
    public static final int[] emptyAttrs = new int[0];
    /**
     * Five of its six values also appear in themeAttrs. 2130968869 is the only one unique to this
     * pair.
     */
    public static final int[] toolbarAttrs = new int[]{2130968686, 2130968693, 2130968869, 2130969150, 2130969662, 2130969796};
    public static final int[] chipAttrs = new int[]{2130969064, 2130969191};
    public static final int[] buttonAttrs = new int[]{16842994, 2130968747, 2130968748, 2130969314, 2130969315, 2130969473, 2130969604, 2130969618};
    /**
     * Has exactly the same six values, in the same order, as textAppearanceAttrs's twin,
     * textInputAttrs.
     */
    public static final int[] textAppearanceAttrs = new int[]{16843036, 16843156, 16843157, 16843158, 16843532, 16843533};
    /**
     * 16843161 appears here, and also opens spinnerAttrs and is the sole value of chipGroupAttrs.
     */
    public static final int[] tabAttrs = new int[]{16842960, 16843161};
    public static final int[] spinnerAttrs = new int[]{16843161, 16843849, 16843850, 16843851};
    public static final int[] progressAttrs = new int[]{16843033, 2130969632, 2130969781, 2130969782};
    public static final int[] gradientAttrs = new int[]{16843074, 2130969776, 2130969777, 2130969778};
    public static final int[] switchAttrs = new int[]{16842804, 16843117, 16843118, 16843119, 16843120, 16843666, 16843667};
    /**
     * Ends with 2130969711 and 2130969760, the same closing pair as bottomSheetAttrs. Both arrays
     * also contain 2130969127 and 2130969136.
     */
    public static final int[] dialogAttrs = new int[]{16842804, 2130968679, 2130968680, 2130968681, 2130968682, 2130968683, 2130969016, 2130969017, 2130969018, 2130969019, 2130969021, 2130969022, 2130969023, 2130969024, 2130969041, 2130969096, 2130969127, 2130969136, 2130969236, 2130969307, 2130969711, 2130969760};
    /**
     * The largest array. Among its larger values, entries run consecutively from 2130968576 to
     * 2130968608 except for 2130968589. Any lookup by position depends on this exact order, so
     * inserting a value shifts every later index.
     */
    public static final int[] layoutAttrs = new int[]{16842839, 16842926, 2130968576, 2130968577, 2130968578, 2130968579, 2130968580, 2130968581, 2130968582, 2130968583, 2130968584, 2130968585, 2130968586, 2130968587, 2130968588, 2130968590, 2130968591, 2130968592, 2130968593, 2130968594, 2130968595, 2130968596, 2130968597, 2130968598, 2130968599, 2130968600, 2130968601, 2130968602, 2130968603, 2130968604, 2130968605, 2130968606, 2130968607, 2130968608, 2130968612, 2130968658, 2130968659, 2130968660, 2130968661, 2130968678, 2130968721, 2130968740, 2130968741, 2130968742, 2130968743, 2130968744, 2130968750, 2130968751, 2130968814, 2130968824, 2130968882, 2130968883, 2130968884, 2130968886, 2130968887, 2130968888, 2130968889, 2130968906, 2130968908, 2130968919, 2130968945, 2130968994, 2130968999, 2130969000, 2130969006, 2130969011, 2130969028, 2130969029, 2130969033, 2130969034, 2130969036, 2130969165, 2130969182, 2130969310, 2130969311, 2130969312, 2130969313, 2130969316, 2130969317, 2130969318, 2130969319, 2130969320, 2130969321, 2130969322, 2130969323, 2130969324, 2130969504, 2130969505, 2130969506, 2130969529, 2130969531, 2130969552, 2130969554, 2130969555, 2130969556, 2130969580, 2130969583, 2130969585, 2130969586, 2130969629, 2130969630, 2130969675, 2130969734, 2130969736, 2130969737, 2130969738, 2130969740, 2130969741, 2130969742, 2130969743, 2130969749, 2130969750, 2130969798, 2130969799, 2130969801, 2130969802, 2130969839, 2130969849, 2130969850, 2130969851, 2130969852, 2130969853, 2130969854, 2130969855, 2130969856, 2130969857, 2130969858};
    public static final int[] badgeAttrs = new int[]{2130968665};
    /**
     * Starts with 16843173, the same first value as checkableAttrs.
     */
    public static final int[] searchAttrs = new int[]{16843173, 16843551, 16844359, 2130968666, 2130969232};
    public static final int[] cardAttrs = new int[]{16843015, 2130968745, 2130968752, 2130968753};
    public static final int[] sliderAttrs = new int[]{2130969231, 2130969647};
    public static final int[] menuAttrs = new int[]{16842931, 2130969242, 2130969243, 2130969244, 2130969289, 2130969298, 2130969299};
    public static final int[] pagerAttrs = new int[]{2130968675, 2130968676, 2130968703, 2130968881, 2130969020, 2130969142, 2130969628, 2130969764};
    public static final int[] ratingAttrs = new int[]{2130969128, 2130969129, 2130969130, 2130969131, 2130969132, 2130969133, 2130969134};
    /**
     * Its five smaller values come first, followed by five larger ones, one of which is
     * 2130969136, as ascending order requires.
     */
    public static final int[] seekBarAttrs = new int[]{16844082, 16844083, 16844095, 16844143, 16844144, 2130969126, 2130969135, 2130969136, 2130969137, 2130969827};
    public static final int[] imageAttrs = new int[]{16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
    public static final int[] checkableAttrs = new int[]{16843173, 16844052};
    public static final int[] expandableAttrs = new int[]{16842927, 16842948, 16843046, 16843047, 16843048, 2130969004, 2130969009, 2130969414, 2130969599};
    public static final int[] fragmentAttrs = new int[]{16842931, 16842996, 16842997, 16843137};
    public static final int[] marginAttrs = new int[]{16843436, 16843437};
    public static final int[] compoundButtonAttrs = new int[]{16842766, 16842960, 16843156, 16843230, 16843231, 16843232};
    /**
     * 2130968589 is the value skipped in layoutAttrs's consecutive run, and it appears here
     * instead.
     */
    public static final int[] viewAttrs = new int[]{16842754, 16842766, 16842960, 16843014, 16843156, 16843230, 16843231, 16843233, 16843234, 16843235, 16843236, 16843237, 16843375, 2130968589, 2130968609, 2130968611, 2130968667, 2130968929, 2130969177, 2130969178, 2130969485, 2130969597, 2130969804};
    public static final int[] autoCompleteAttrs = new int[]{16842926, 16843052, 16843053, 16843054, 16843055, 16843056, 16843057, 2130969545, 2130969652};
    public static final int[] scrollViewAttrs = new int[]{16843126, 16843465, 2130969494};
    public static final int[] headerAttrs = new int[]{2130969641};
    public static final int[] footerAttrs = new int[]{2130969496, 2130969502};
    public static final int[] coordinatorAttrs = new int[]{16842970, 16843039, 16843296, 16843364, 2130968862, 2130968922, 2130968986, 2130969144, 2130969179, 2130969238, 2130969549, 2130969550, 2130969578, 2130969579, 2130969657, 2130969666, 2130969841};
    /**
     * 16843126 is shared with scrollViewAttrs, and 2130969530 is shared with themeAttrs and
     * materialCardAttrs.
     */
    public static final int[] appBarAttrs = new int[]{16842930, 16843126, 16843131, 16843362, 2130969530};
    /**
     * A duplicate of textAppearanceAttrs, held as a separate array instance, so changing one does
     * not change the other.
     */
    public static final int[] textInputAttrs = new int[]{16843036, 16843156, 16843157, 16843158, 16843532, 16843533};
    /**
     * A single shared value, also found in tabAttrs and spinnerAttrs.
     */
    public static final int[] chipGroupAttrs = new int[]{16843161};
    public static final int[] navigationAttrs = new int[]{16843044, 16843045, 16843074, 2130969603, 2130969631, 2130969671, 2130969672, 2130969676, 2130969770, 2130969771, 2130969772, 2130969810, 2130969817, 2130969818};
    public static final int[] bottomSheetAttrs = new int[]{16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105, 16843106, 16843107, 16843108, 16843692, 16844165, 2130969127, 2130969136, 2130969711, 2130969760};
    /**
     * Repeats themeAttrs's consecutive run 2130968930–2130968935 and ends with the consecutive run
     * 2130969787–2130969792.
     */
    public static final int[] materialCardAttrs = new int[]{16842927, 16843072, 2130968746, 2130968870, 2130968871, 2130968930, 2130968931, 2130968932, 2130968933, 2130968934, 2130968935, 2130969325, 2130969327, 2130969372, 2130969431, 2130969474, 2130969475, 2130969530, 2130969658, 2130969660, 2130969661, 2130969783, 2130969787, 2130969788, 2130969789, 2130969790, 2130969791, 2130969792, 2130969794, 2130969795};
    public static final int[] snackbarAttrs = new int[]{16842752, 16842970, 2130969498, 2130969501, 2130969762};
    public static final int[] stateAttrs = new int[]{16842964, 2130968695, 2130968696};
    public static final int[] miscAttrs = new int[]{16842960, 16842994, 16842995};

    /**
     * The private constructor prevents instantiation, so the arrays are reached only as static
     * fields.
     */
    private R$styleable() {
    }
}
