/*
 * A three-option picker made of three text tabs and a toggle image inflated from a layout. Tapping
 * the image shows or hides the tabs. Tapping a tab highlights it, shows its icon on the image,
 * reports index 0, 1 or 2 to OnSelectListener and hides the tabs again. selectTab applies the same
 * highlight, icon and callback from code.
 */
package com.melvetor.bg.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class FlashView extends LinearLayout implements View.OnClickListener {

    TextView tabTextFirst;
    TextView tabTextSecond;
    TextView tabTextThird;
    ImageView toggleImage;
    OnSelectListener selectListener;

    public FlashView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public FlashView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    /**
     * Tracks whether the tabs are shown; every tab tap resets it to false.
     */
    boolean isExpended = false;
    /**
     * The layout must contain all four ids, because listeners are set on each lookup result
     * without a null check.
     */
    private void initViews(Context context){
        View.inflate(context, R.layout.flash_view, this);
        tabTextThird = findViewById(R.id.flash_view_tab_third);
        tabTextSecond = findViewById(R.id.flash_view_tab_second);
        tabTextFirst = findViewById(R.id.flash_view_tab_first);
        toggleImage = findViewById(R.id.flash_image_view);

        tabTextThird.setOnClickListener(this);
        tabTextSecond.setOnClickListener(this);
        tabTextFirst.setOnClickListener(this);

        toggleImage.setOnClickListener(this);
    }

    /**
     * The chosen tab gets rgb(247, 218, 34) and the others white, and the listener runs before the
     * icon changes. Any value other than 0, 1 or 2 changes nothing and calls no listener.
     */
    private void updateTabs(int tab){
        if(tab == 0){
            tabTextFirst.setTextColor(Color.rgb(247, 218, 34));
            tabTextThird.setTextColor(Color.rgb(255, 255, 255));
            tabTextSecond.setTextColor(Color.rgb(255, 255, 255));
            if(selectListener != null) selectListener.onSelected(0);
            toggleImage.setImageResource(R.drawable.flash_close);
        }else if(tab == 1){
            tabTextSecond.setTextColor(Color.rgb(247, 218, 34));
            tabTextThird.setTextColor(Color.rgb(255, 255, 255));
            tabTextFirst.setTextColor(Color.rgb(255, 255, 255));
            if(selectListener != null) selectListener.onSelected(1);
            toggleImage.setImageResource(R.drawable.flash_open);
        }else if(tab ==2){
            tabTextThird.setTextColor(Color.rgb(247, 218, 34));
            tabTextFirst.setTextColor(Color.rgb(255, 255, 255));
            tabTextSecond.setTextColor(Color.rgb(255, 255, 255));
            if(selectListener != null) selectListener.onSelected(2);
            toggleImage.setImageResource(R.drawable.flash_always);
        }
    }

    private void hideTabs(){
        tabTextThird.setVisibility(View.GONE);
        tabTextSecond.setVisibility(View.GONE);
        tabTextFirst.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View view) {
        final int id = view.getId();

        // These are separate ifs, but each view has one id, so at most one branch runs per click.
        if(id == R.id.flash_image_view){
            if(isExpended){
                isExpended = false;
                hideTabs();
            }else{
                isExpended = true;
                tabTextThird.setVisibility(View.VISIBLE);
                tabTextSecond.setVisibility(View.VISIBLE);
                tabTextFirst.setVisibility(View.VISIBLE);
            }
        }
        // Clearing isExpended here means the next image tap expands the tabs again.
        if(id == R.id.flash_view_tab_third){
            isExpended = false;
            updateTabs(2);
            hideTabs();
        }
        if(id == R.id.flash_view_tab_first){
            isExpended = false;
            updateTabs(0);
            hideTabs();
        }
        if(id == R.id.flash_view_tab_second){
            isExpended = false;
            updateTabs(1);
            hideTabs();
        }
    }

    /**
     * This also fires onSelected and swaps the icon, but it leaves tab visibility and isExpended
     * unchanged.
     */
    public void selectTab(int tab){
        updateTabs(tab);
    }

    public void setOnSelectListener(OnSelectListener onSelectListener){
        selectListener = onSelectListener;
    }

    /**
     * Receives 0 for the first tab, 1 for the second and 2 for the third.
     */
    public interface OnSelectListener{
        public void onSelected(int selectedTab);
    }

}
