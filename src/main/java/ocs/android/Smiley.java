package ocs.android;

import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;

import java.util.EnumSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Our version of smilies: textual emoticons and their graphical equivalents.
 */
public enum Smiley {
    /**
     * Declaration order is the order of the regex alternatives and of the hash lookup in
     * getSmiley(int), so the first entry with a matching hash wins. Alternates may be lowercase
     * because matching and hashing both ignore case.
     */
    COOL("(H)", null, R.drawable.emo_im_cool),
    CRYING(":'(", null, R.drawable.emo_im_crying),
    EMBARASSED(":-$", ":$", R.drawable.emo_im_embarrassed),
    HAPPY(":-)", ":)", R.drawable.emo_im_happy),
    LAUGHING(":-D", ":d", R.drawable.emo_im_laughing),
    SEALEDLIPS(":-#", ":#", R.drawable.emo_im_lips_are_sealed),
    SAD(":-(", ":(", R.drawable.emo_im_sad),
    SURPRISED(":-O", ":o", R.drawable.emo_im_surprised),
    TONGUE(":-P", ":p", R.drawable.emo_im_tongue_sticking_out),
    UNDECIDED("*-)", null, R.drawable.emo_im_undecided),
    WINKING(";-)", ";)", R.drawable.emo_im_winking),
    WTF(":-|", ":|", R.drawable.emo_im_wtf),
    YELLING(":-@", ":@", R.drawable.emo_im_yelling);

    /** Regex for all smilies. */
    private static Pattern PATTERN;

    private String markup;
    private String alternate;
    private int res;
    /**
     * Stays 0 for entries without an alternate.
     */
    private int markupHash;
    private int alternateHash;

    private Drawable drawable;

    static {
        // Joins every markup and alternate with '|', for example "\(H\)|:'\(|:-\$|:\$|...".
        StringBuffer regex = new StringBuffer(128);
        for (Smiley smiley : values()) {
            append(smiley.markup, regex);
            if (smiley.alternate != null) {
                append(smiley.alternate, regex);
            }
        }
        // Ignore case by default.
        PATTERN = Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE);
    }

    /**
     * Append markup to the pattern buffer, escaping if necessary.
     * 
     * @param markup The kind of smiley markup.
     * @param regex The target pattern buffer.
     */
    private static void append(String markup, StringBuffer regex) {
        // A separator goes before every entry except the first.
        if (regex.length() > 0) {
            regex.append('|');
        }

        for (int i = 0; i < markup.length(); i++) {
            char c = markup.charAt(i);
            // Only these five characters are escaped. New markup with any other regex
            // metacharacter, such as '.', '?' or '+', needs it added here.
            if (c == '(' || c == ')' || c == '*' || c == '|' || c == '$') {
                regex.append('\\');
            }
            regex.append(c);
        }
    }

    Smiley(String markup, String alternate, int res) {
        this.markup = markup;
        this.alternate = alternate;
        this.res = res;
        // Precomputed so that a regex match can be mapped back to its smiley without string
        // comparison.
        markupHash = hash(markup, 0, markup.length());
        if (alternate != null) {
            alternateHash = hash(alternate, 0, alternate.length());
        }
    }

    /**
     * Get the drawable associated to the specified {@link Smiley}.
     * 
     * @param app The {@link App} needed to get access to the resources.
     * @return The drawable.
     */
    public Drawable getDrawable(App app) {
        // Will cache the drawable.
        if (drawable == null) {
            // Cached per constant, so every span showing this smiley shares one Drawable and its
            // bounds.
            drawable = app.getResources().getDrawable(res);
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        }
        return drawable;
    }

    /**
     * @return The primary markup of this smiley.
     */
    public String getMarkup() {
        return markup;
    }

    /**
     * Replace all {@link Smiley}s of the specified string with a textual word.
     * 
     * @param s A string of arbitrary size.
     * @param separator Separator added before and after each smiley to make them more prominent for
     *            the speech engine.
     * @param app The {@link App} instance.
     * @return The textified string.
     */
    public static String textifySmileys(String s, String separator, App app) {
        // Every smiley becomes the same word, wrapped in the separator so the speech engine pauses
        // around it.
        return PATTERN.matcher(s).replaceAll(
                separator + app.getString(R.string.conversation_smiley) + separator);
    }

    /**
     * Transform the specified {@link Spannable} by converting textual emoticons to their graphical
     * equivalent.
     * 
     * @param text The text with smilies.
     * @param app The {@link App} instance.
     */
    public static void addSmileys(Spannable text, App app) {
        Matcher smileys = PATTERN.matcher(text);

        while (smileys.find()) {
            // The matched region is identified by its hash. Because the hash lowercases, "(h)"
            // also maps to COOL. Unmatched hashes yield null and no span.
            Smiley smiley = getSmiley(hash(text, smileys.start(), smileys.end()));
            if (smiley != null) {
                // Inclusive edges let the span grow when text is inserted at its start or end.
                text.setSpan(new ImageSpan(smiley.getDrawable(app)), smileys.start(), smileys.end(),
                        Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            }
        }
    }

    /**
     * Add the specified smiley to a span.
     * 
     * @param smiley The {@link Smiley} to add.
     * @param spannable The target {@link Spannable}.
     * @param start Start position of the insertion.
     * @param end End position of the insertion.
     * @param app The {@link App} instance.
     */
    public static void addSmiley(Smiley smiley, Spannable spannable, int start, int end, App app) {
        // Exclusive edges keep text typed right next to the smiley out of the span.
        spannable.setSpan(new SmileySpan(smiley, app), start, end,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * Get any smiley attached to the specified span.
     * 
     * @param spannable The {@link Spannable} to inspect.
     * @param pos The position in the {@link Spannable} to get markup for.
     * @return The {@link Smiley} that was found <i>exactly</i> in the specified span position or
     *         <b>null</b> if none was found.
     */
    public static Smiley getSmiley(Spannable spannable, int pos) {
        // Returns null when no span, or more than one span, covers pos..pos+1.
        SmileySpan[] spans = spannable.getSpans(pos, pos + 1, SmileySpan.class);
        return spans.length == 1 ? spans[0].getSmiley() : null;
    }

    /**
     * Calculate hash of a character sequence fast.
     * 
     * @param chars The characters to hash.
     * @param start Start position.
     * @param end End position.
     * @return A 24-bit hash supposedly unique for the supplied sequence.
     */
    private static int hash(CharSequence chars, int start, int end) {
        // Each character takes the next 8 bits. For example, "(H)" gives 0x28, 0x68, 0x29 =
        // 0x286829. Up to three characters of value 0xFF or less give distinct hashes. Longer
        // sequences or wider characters can collide.
        int hash = 0;
        for (int i = start; i < end; i++) {
            hash <<= 8;
            // Ignore case.
            hash += Character.toLowerCase(chars.charAt(i));
        }
        return hash;
    }

    /**
     * Get the smiley that has either markup or alternate markup with the specified hash.
     * 
     * @param hash The promised hash.
     * @return The {@link Smiley} or <b>null</b> if none was found.
     */
    private static Smiley getSmiley(int hash) {
        // Linear scan in declaration order. The first hit is returned.
        for (Smiley smiley : EnumSet.allOf(Smiley.class)) {
            if (smiley.markupHash == hash || smiley.alternateHash == hash) {
                return smiley;
            }
        }
        return null;
    }

    /**
     * Use smiley as a span, aligned with the baseline of surrounding text.
     */
    private static class SmileySpan extends ImageSpan {
        private Smiley smiley;

        SmileySpan(Smiley s, App app) {
            // Baseline alignment, rather than ImageSpan's default of bottom alignment, keeps the
            // icon level with the text.
            super(s.getDrawable(app), DynamicDrawableSpan.ALIGN_BASELINE);
            smiley = s;
        }

        Smiley getSmiley() {
            return smiley;
        }
    }

    /**
     * Provide access to the smileys as a {@link ListAdapter}.
     */
    public static ListAdapter getAdapter(final App app) {
        // Positions map directly to values(), and the position doubles as the item id.
        return new BaseAdapter() {
            @Override
            public int getCount() {
                return Smiley.values().length;
            }

            @Override
            public Object getItem(int i) {
                return Smiley.values()[i];
            }

            @Override
            public long getItemId(int i) {
                return i;
            }

            @Override
            public View getView(int i, View view, ViewGroup viewgroup) {
                ImageView result;
                // A recycled view is assumed to be an ImageView created here.
                if (view == null) {
                    result = new ImageView(app);
                } else {
                    result = (ImageView) view;
                }
                // The padding is in raw pixels, not density-independent units.
                result.setPadding(16, 16, 16, 16);
                result.setImageDrawable(Smiley.values()[i].getDrawable(app));
                return result;
            }

        };
    }
}
