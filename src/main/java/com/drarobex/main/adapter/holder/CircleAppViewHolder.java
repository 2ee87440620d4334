/*
 * Caches the views of one circle app row and maps a download task onto its progress button and two
 * overlaid labels. In updateAppStatus the progress block sets the button progress and the back
 * label's visibility first. The status switch then sets the label text and may override what was
 * just set.
 */
package com.drarobex.main.adapter.holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.feilun.main.R;
import com.drarobex.main.View.UIDownloadView;

import unnamed.StringDecoder;
import unnamed.DownloadTask;

/**
 * @description: 圈子应用的viewholder
 */
public class CircleAppViewHolder extends RecyclerView.ViewHolder {
    public ImageView image;
    public TextView name;
    public TextView hit;
    public UIDownloadView enterButton;
    public TextView goBackground;
    public TextView goFront;
    public ImageView helpIcon;

    public String downloadUrl;
    public String iconUrl;

    //标记当前的状态
    public boolean expanded = false;
    public int sortIndex = 0;
    public boolean checked = false;


    public CircleAppViewHolder(@NonNull View itemView) {
        super(itemView);
        image = itemView.findViewById(R.id.circle_app_list_img);
        name = itemView.findViewById(R.id.circle_app_list_name);
        hit = itemView.findViewById(R.id.circle_app_list_hit);
        enterButton = itemView.findViewById(R.id.circle_app_enter_button);
        goBackground = itemView.findViewById(R.id.circle_app_go_background);
        goFront = itemView.findViewById(R.id.circle_app_go_front);
        helpIcon = itemView.findViewById(R.id.circle_app_help);
    }

    /**
     * A null task means no download exists, so the row returns to the install label with button
     * status -1. Only goFront's text is reset here, so goBackground keeps its old text while
     * hidden.
     */
    public void updateAppStatus(DownloadTask downloadTask) {
        if (downloadTask == null) {
            goBackground.setVisibility(View.INVISIBLE);
            goFront.setText(R.string.app_install);
            enterButton.setStatus(-1);
            return;
        }
        double progress = downloadTask.getProgress();
        enterButton.setStatus(1);
        //进度接近 1 时视为已完成，隐藏背景文字
        if (progress > 0.9999f) {
            // Visibility is changed only when it differs, so repeated progress updates do not set
            // it again. For example, progress 0.99995 counts as complete and the button is drawn
            // full at 1.
            if (goBackground.getVisibility() == View.VISIBLE) {
                goBackground.setVisibility(View.INVISIBLE);
            }
            enterButton.setProgress(1);
        } else {
            if (goBackground.getVisibility() != View.VISIBLE) {
                goBackground.setVisibility(View.VISIBLE);
            }
            enterButton.setProgress(progress);
        }
        // The switch runs after the progress block, so the default case can undo it: an unknown
        // status forces button status -1 and hides goBackground even if progress just showed it.
        // Statuses -1 and 2 share the paused text.
        switch (downloadTask.status) {
            case -1:
            case 2:
                goFront.setText(R.string.app_paused);
                goBackground.setText(R.string.app_paused);
                break;
            case 3:
                goFront.setText(R.string.app_wait);
                goBackground.setText(R.string.app_wait);
                break;
            case 1:
                if (downloadTask.getProgress() < 0.1) {
                    // The value shown is progress times 100, so 0.05 becomes 5.0. It is passed to
                    // the pattern and suffix that StringDecoder.decode returns.
                    goFront.setText(String.format(StringDecoder.decode("", ""), downloadTask.getProgress() * 100) + StringDecoder.decode("", ""));
                    goBackground.setText(String.format(StringDecoder.decode("", ""), downloadTask.getProgress() * 100) + StringDecoder.decode("", ""));

                } else {
                    goFront.setText(String.format(StringDecoder.decode("", ""), downloadTask.getProgress() * 100) + StringDecoder.decode("", ""));
                    goBackground.setText(String.format(StringDecoder.decode("", ""), downloadTask.getProgress() * 100) + StringDecoder.decode("", ""));
                }
                break;
            default:
                enterButton.setStatus(-1);
                goBackground.setVisibility(View.INVISIBLE);
                goFront.setText(R.string.app_install);
                goBackground.setText(R.string.app_install);
                break;
        }
    }

}
