/*
 * Binds one download row: a progress bar, a size-and-speed line and an action button whose label
 * follows the task status. updateDownloadInfo redraws all of these from the task on every call. It
 * shows the bar for any status other than 4 and hides it at 4, so a recycled row's bar matches the
 * new task.
 */
package com.drarobex.main.adapter.holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.feilun.main.R;

import unnamed.StringDecoder;
import unnamed.ApkUtils;
import unnamed.DownloadTask;
import unnamed.AppContext;

/**
 * @description: 下载的viewHolder
 */
public class DownloadViewHolder extends RecyclerView.ViewHolder {

    public ImageView icon;
    public TextView fileName;
    public TextView fileSpeed;
    public TextView button;
    public ProgressBar progressBar;
    public String fileSizeText;

    public DownloadViewHolder(@NonNull View itemView) {
        super(itemView);
        icon = itemView.findViewById(R.id.download_icon);
        fileName = itemView.findViewById(R.id.download_file_name);
        fileSpeed = itemView.findViewById(R.id.download_file_speed);
        progressBar = itemView.findViewById(R.id.download_file_progress);
        button = itemView.findViewById(R.id.download_file_button);
    }

    /**
     * The task must be non-null, because there is no null branch. The bar takes a whole-number
     * percent that the int cast truncates, so progress 0.375 gives 37.
     */
    public void updateDownloadInfo(DownloadTask task) {
        progressBar.setProgress((int) (task.getProgress() * 100));

        StringBuilder progressText = new StringBuilder();
        if (task.status != 4) {
            if (progressBar.getVisibility() == View.GONE) {
                progressBar.setVisibility(View.VISIBLE);
            }
        }
        switch (task.status) {
            //等待状态
            case 3:
                button.setText(R.string.app_wait);
                break;
            //下载中的（正在下载）
            case 1:
                button.setText(R.string.app_pause);
                break;
            case -1:
            case 2:
                button.setText(R.string.app_continue);
                // Paused tasks get the paused label plus a space as a prefix, ahead of the size
                // text built below.
                progressText.append(AppContext.getString(R.string.app_paused)).append(" ");
                break;
            case 4:
                button.setText(R.string.app_open);
                if (progressBar.getVisibility() == View.VISIBLE) {
                    progressBar.setVisibility(View.GONE);
                }
                break;
            default:
                button.setText(R.string.app_download);
                break;
        }
        // For any status but 4 the line reads downloaded size, a separator, total size and a
        // space. Speed is appended only while downloading. For example, a paused task shows the
        // paused prefix and then both sizes. Status 4 shows only the total size.
        if (task.status != 4) {
            //如果显示的是已下载完毕，则不显示进度
            progressText.append(ApkUtils.formatByteSize(task.downloadedBytes)).append(StringDecoder.decode("", ""));
            progressText.append(ApkUtils.formatByteSize(task.totalBytes)).append(" ");
            if (task.status == 1) {
                progressText.append(ApkUtils.formatByteSizeRaw(task.speed));
            }
            fileSpeed.setText(progressText.toString());
        } else {
            fileSpeed.setText(ApkUtils.formatByteSize(task.totalBytes));
        }
    }
}
