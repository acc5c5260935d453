/*
 * Builds a download list row entirely in code. The row is a rounded card with a title and a size
 * line on the left, a file icon with an extension badge on the right, and a thin progress bar
 * along the bottom. The constructor builds the view tree once and keeps the parts that change in
 * public fields. bind then fills those parts for one item and can run again on the same instance,
 * so every value it sets is written on each call rather than only when it changes. All fixed sizes
 * pass through dpToPx so they scale with screen density.
 */
package app.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

public final class DownloadItemView extends LinearLayout {
    public final ProgressBar progressBar;
    public final TextView subtitleView;
    public final TextView titleView;
    public final ImageView iconView;
    public final TextView badgeView;
    
    public DownloadItemView(Context context) {
        super(context, null);
        setOrientation(LinearLayout.VERTICAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // The 77dp minimum is the 75dp minimum of the content row plus the 2dp progress bar added
        // below it.
        setMinimumHeight(dpToPx(77));
        
        // 设置背景
        GradientDrawable bg = new GradientDrawable();
        // A GradientDrawable is used so the card gets an 8dp corner radius, which a plain colour
        // background cannot give.
        bg.setColor(ContextCompat.getColor(context, 2131099764));
        bg.setCornerRadius(dpToPx(8));
        setBackground(bg);
        
        // 主内容区域
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.HORIZONTAL);
        content.setGravity(Gravity.CENTER_VERTICAL);
        content.setPadding(dpToPx(13), dpToPx(7), dpToPx(11), dpToPx(7));
        content.setMinimumHeight(dpToPx(75));
        
        // 文本区域
        LinearLayout textContainer = new LinearLayout(context);
        textContainer.setOrientation(LinearLayout.VERTICAL);
        textContainer.setGravity(Gravity.CENTER_VERTICAL);
        
        titleView = new TextView(context);
        titleView.setTextColor(ContextCompat.getColor(context, 2131099767));
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        // Titles wrap to at most two lines and then end with an ellipsis.
        titleView.setMaxLines(2);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        // An extra of 0 and a multiplier of 1 keep the font's default line spacing.
        titleView.setLineSpacing(0, 1);
        textContainer.addView(titleView, new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        
        subtitleView = new TextView(context);
        subtitleView.setTextColor(ContextCompat.getColor(context, 2131099768));
        subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        subtitleView.setSingleLine(true);
        LinearLayout.LayoutParams subParams = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        subParams.topMargin = dpToPx(2);
        textContainer.addView(subtitleView, subParams);
        
        // Zero width with weight 1 gives the text column all width left after the 52dp icon box
        // and its 9dp margin, so long names wrap or ellipsize instead of pushing the icon out.
        content.addView(textContainer, new LinearLayout.LayoutParams(
                0, LayoutParams.WRAP_CONTENT, 1));
        
        // 图标容器
        FrameLayout iconContainer = new FrameLayout(context);
        iconView = new ImageView(context);
        iconView.setImageResource(2131230977);
        iconView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        iconContainer.addView(iconView, new FrameLayout.LayoutParams(
                dpToPx(48), dpToPx(48), Gravity.CENTER));
        
        // 徽章
        badgeView = new TextView(context);
        badgeView.setGravity(Gravity.CENTER);
        badgeView.setTextColor(ContextCompat.getColor(context, 2131099766));
        badgeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 9);
        badgeView.setTypeface(Typeface.create("sans-serif-bold", Typeface.BOLD));
        badgeView.setMaxLines(1);
        int badgeSize = dpToPx(35);
        int badgeHeight = dpToPx(14);
        int badgeMargin = dpToPx(6);
        FrameLayout.LayoutParams badgeParams = new FrameLayout.LayoutParams(
                badgeSize, badgeHeight, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        // The badge's line height is read after its 9sp size is set, so the bottom margin is that
        // line height plus 6dp, lifting the 14dp-high badge up from the bottom of the 57dp icon
        // box.
        badgeParams.bottomMargin = badgeView.getLineHeight() + badgeMargin;
        iconContainer.addView(badgeView, badgeParams);
        
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(dpToPx(52), dpToPx(57));
        iconParams.leftMargin = dpToPx(9);
        content.addView(iconContainer, iconParams);
        
        // 添加内容
        addView(content, new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        
        // 进度条
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        progressBar.setProgressTintList(ColorStateList.valueOf(ContextCompat.getColor(context, 2131099791)));
        progressBar.setProgressBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(context, 2131099793)));
        addView(progressBar, new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, dpToPx(2)));
    }
    
    /**
     * Fills the row for one download; size is in bytes, and a negative size means the size is
     * unknown.
     */
    public final void bind(long size, String name, int progress, boolean active) {
        String fileName = name;
        // A null or empty name is replaced by a fallback string, and that string is then also used
        // for the icon tint and the badge text.
        if (fileName == null || fileName.isEmpty()) {
            fileName = getContext().getString(2131820736);
        }
        titleView.setText(fileName);
        
        // A negative size shows a fixed string instead of a formatted size.
        String sizeText = size >= 0 
                ? Formatter.formatShortFileSize(getContext(), size)
                : getContext().getString(2131820868);
        
        if (active) {
            // Only active downloads show a percentage; for example, progress 42 turns the size
            // text "<size>" into "<size> · 42%", and the raw value appears here even when it is
            // outside 0 to 100.
            sizeText = sizeText + " \u00b7 " + progress + "%";
        }
        subtitleView.setText(sizeText);
        
        // 设置图标
        iconView.setImageResource(2131230977);
        int iconColor = FileTypes.getFileIcon(fileName);
        // The value FileTypes.getFileIcon returns for the name is used as a colour resource for
        // the icon tint.
        iconView.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), iconColor)));
        
        // 设置徽章文本
        badgeView.setText(FileTypes.extensionLabel(fileName));
        
        // 设置进度
        progressBar.setVisibility(active ? VISIBLE : INVISIBLE);
        // Clamped to the bar's range, so 130 shows as 100 and -5 shows as 0.
        progressBar.setProgress(Math.max(0, Math.min(100, progress)));
    }
    
    public final int dpToPx(int dp) {
        // Rounds to the nearest pixel; at density 2.625, 13dp is 34.125 and becomes 34px.
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }
}
