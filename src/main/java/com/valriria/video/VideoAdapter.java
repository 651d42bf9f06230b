/*
 * Shows a list of VideoModel rows in a RecyclerView with three row kinds: a null entry shows a
 * loading spinner, an entry whose ads string contains "ADS" shows a banner ad, and every other
 * entry shows a video card. A scroll listener on the given RecyclerView calls the load-more
 * listener once the last visible position comes within visibleThreshold of the end. It then stays
 * quiet until the owner calls setLoaded. Tapping a card opens VideoScreen, the download icon
 * queues the file with the system DownloadManager after a storage-permission check, and the share
 * icon hands the share URL to Util. Each of these three actions first requests the shared
 * interstitial when its MainActivity flag is set.
 */
package com.valriria.video;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.valriria.video.permissionUtils.PermissionUtils;
import com.valriria.video.permissionUtils.onPermissionResult;

import java.io.File;
import java.util.ArrayList;

class VideoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Activity context;
    /**
     * Id of the download most recently queued here; downloadReceiver compares completion
     * broadcasts against it, so an earlier download's completion no longer matches once a newer
     * one is queued.
     */
    private long id;
    /**
     * The request for the latest download, shared with downloadReceiver.
     */
    private DownloadManager.Request request;
    private ArrayList<VideoModel> models;
    private OnLoadMoreListener onLoadMoreListener;
    private int visibleThreshold;
    private int lastVisibleItem, totleItemCount;
    /**
     * Set by the scroll listener after it asks for more rows, and cleared only by setLoaded; while
     * true, scrolling never calls onLoadMore again.
     */
    private boolean isLoading;
    private final int VIEW_TYPE_ITEM = 0;
    private final int VIEW_TYPE_LOADING = 1;
    private final int VIEW_TYPE_ADS = 2;
    /**
     * One interstitial shared by all rows; a loadAd call from any click handler ends in it being
     * shown, because its listener shows it as soon as it loads.
     */
    private InterstitialAd ad;
    VideoAdapter(Activity context, RecyclerView recyclerView, ArrayList<VideoModel> models, int visibleThreshold) {
        this.context = context;
        this.models = models;
        this.visibleThreshold = visibleThreshold;
        ad = new InterstitialAd(context);
        ad.setAdListener(new AdListener(){
            public void onAdLoaded(){
                super.onAdLoaded();
                ad.show();
            }
        });
        ad.setAdUnitId(context.getString(R.string.full));

        Log.e("DEBUG", "VideoAdapter: visibleThreshold" + this.visibleThreshold);

        // The cast requires the RecyclerView to have a LinearLayoutManager before this adapter is
        // built; any other manager throws ClassCastException here.
        final LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                totleItemCount = layoutManager.getItemCount();
                lastVisibleItem = layoutManager.findLastVisibleItemPosition();

                // Example: with 20 items and a threshold of 5, this fires once the last visible
                // position reaches 15, since 20 <= 15 + 5.
                if (!isLoading && totleItemCount <= (lastVisibleItem + visibleThreshold)) {
                    if (onLoadMoreListener != null) {
                        onLoadMoreListener.onLoadMore();
                    }
                    // The flag is set even when no listener is registered, so in that case the
                    // trigger is used up until setLoaded runs.
                    isLoading = true;
                }
            }
        });


    }

    void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {

        this.onLoadMoreListener = onLoadMoreListener;
    }

    @Override
    public int getItemViewType(int position) {

        // Videos built with the full VideoModel constructor have ads "NO", which does not contain
        // "ADS", so they become item rows; a null entry is the spinner row that sits at the end
        // while more rows load.
        return models.get(position) == null ? VIEW_TYPE_LOADING : models.get(position).getAds().contains("ADS") ? VIEW_TYPE_ADS : VIEW_TYPE_ITEM;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view;
        RecyclerView.ViewHolder holder = null;
        // getItemViewType returns only these three values, so holder is never left null.
        if (viewType == VIEW_TYPE_ITEM) {

            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.video_row, parent, false);
            holder = new VideoViewHolder(view);
        } else if (viewType == VIEW_TYPE_LOADING) {

            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_loading_item, parent, false);
            holder = new LoadingViewHolder(view);
        } else if (viewType == VIEW_TYPE_ADS) {

            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.loading_native_ads, parent, false);
            holder = new LoadNAtiveAds(view);
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // Ad rows need no binding here, because LoadNAtiveAds requests its banner in its
        // constructor.
        if (holder instanceof VideoViewHolder) {

            VideoModel model = models.get(position);
            VideoViewHolder vHolder = (VideoViewHolder) holder;
            Glide.with(context).load(Uri.parse(model.getThumbnail())).into(vHolder.videoThumbnail);
            vHolder.videoTitle.setText(model.getTitle());

            // A type containing "2" hides the play overlay and makes the card ignore taps; any
            // other type shows and enables them again, as the holder may come from such a row.
            if (model.getType().contains("2")) {

                vHolder.videoPlaybtn.setVisibility(View.GONE);
                vHolder.videoPlay.setClickable(false);
            } else {

                vHolder.videoPlaybtn.setVisibility(View.VISIBLE);
                vHolder.videoPlay.setClickable(true);
            }

        } else if (holder instanceof LoadingViewHolder) {

            LoadingViewHolder loading = (LoadingViewHolder) holder;
            loading.progressBar.setIndeterminate(true);
        }

    }

    @Override
    public int getItemCount() {

        return models == null ? 0 : models.size();
    }

    /**
     * The owner must call this after adding rows or giving up on loading; until then the scroll
     * listener never asks for more.
     */
    void setLoaded() {

        isLoading = false;
    }

    // Views View Holder
    private class VideoViewHolder extends RecyclerView.ViewHolder {

        ImageView videoThumbnail;
        TextView videoTitle;
        CardView videoPlay;
        ImageView videoPlaybtn;
        ImageView videoDownload;
        ImageView videoWhatsappShare;
        /**
         * Reassigned on each click from the current adapter position, because the holder is reused
         * for different rows.
         */
        VideoModel model;
        public VideoViewHolder(View itemView) {
            super(itemView);
            videoThumbnail = itemView.findViewById(R.id.thumnails);
            videoTitle = itemView.findViewById(R.id.title_video);
            videoPlay = itemView.findViewById(R.id.videoPlay);
            videoPlaybtn = itemView.findViewById(R.id.placehoder);
            videoDownload = itemView.findViewById(R.id.download_video);
            videoWhatsappShare = itemView.findViewById(R.id.wa_video);

            videoPlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    if (MainActivity.adPlay) {

                        ad.loadAd(new AdRequest.Builder().addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB").build());
                    }

                    // The position is read when the card is tapped rather than when it was bound,
                    // so it follows rows inserted or removed since binding.
                    model = models.get(getAdapterPosition());
                    Intent intent = new Intent(context, VideoScreen.class);
                    intent.putExtra("TITLE", model.getTitle());
                    intent.putExtra("URL", model.getUrlVideo());
                    context.startActivity(intent);
                }
            });

            videoDownload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Everything below runs only from onPermissionAllowed, that is, once
                    // WRITE_EXTERNAL_STORAGE is granted.
                    new PermissionUtils(context, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}).checkPermission(new onPermissionResult() {
                        @Override
                        public void onPermissionAllowed() {

                            if (MainActivity.adDownload) {

                                ad.loadAd(new AdRequest.Builder().addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB").build());
                            }
                            model = models.get(getAdapterPosition());
                            // Spaces are escaped before parsing; for example, "my clip.mp4"
                            // becomes "my%20clip.mp4".
                            String url = model.getUrlVideo().replaceAll(" ", "%20");
                            DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                            request = new DownloadManager.Request(Uri.parse(url));

                            String fileName;
                            // Any URL containing ".mp4" is saved as a video, and anything else as
                            // a JPEG image; for example, the name becomes "Video_valriria_" plus
                            // the current milliseconds plus ".mp4".
                            if (url.contains(".mp4")) {
                                request.setMimeType("video/*");
                                fileName = "Video_valriria_" + System.currentTimeMillis() + ".mp4";
                            } else {
                                request.setMimeType("image/*");
                                fileName = "IMG_valriria_" + System.currentTimeMillis() + ".jpg";
                            }

                            // This GET to downloadUrl is sent alongside the DownloadManager
                            // transfer, which fetches urlVideo instead; its response is only
                            // logged.
                            final String downloadURL = model.getDownloadUrl();
                            StringRequest stringRequest = new StringRequest(Request.Method.GET, downloadURL, new Response.Listener<String>() {
                                @Override
                                public void onResponse(String response) {
                                    Log.e("DEBUG", "onResponse: Done "+response);

                                }
                            }, null);
                            AppController.getInstance().addToRequestQueue(stringRequest);
                            // The file goes to the public Downloads directory, and the timestamp
                            // in the name keeps repeated downloads of the same video from sharing
                            // a path.
                            File path = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), fileName);
                            request.setDescription("Downloading via " + context.getString(R.string.app_name));
                            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                            request.setDestinationUri(Uri.fromFile(path));
                            // Overwrites the id from any earlier download, so only this download's
                            // completion will bring up the success toast.
                            id = downloadManager.enqueue(request);
                            IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
                            context.registerReceiver(downloadReceiver, filter);
                            Toast.makeText(context, "Download Started", Toast.LENGTH_SHORT).show();
                        }
                    });

                }
            });

            videoWhatsappShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    if (MainActivity.adShare) {

                        ad.loadAd(new AdRequest.Builder().addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB").build());
                    }

                    model = models.get(getAdapterPosition());
                    Util.shareImageOnWhatsApp(context, model.getShareVideoUrl(), videoWhatsappShare, "text/*");
                }
            });
        }
    }

    /**
     * Any completed download on the device sends this broadcast, so the id check keeps the toast
     * to the download queued last by this adapter.
     */
    private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);

            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
            if (downloadId == id) {

                Toast.makeText(context, "Download Successfully", Toast.LENGTH_LONG).show();
            }
        }
    };

    // Loading View Holder
    private class LoadingViewHolder extends RecyclerView.ViewHolder {
        ProgressBar progressBar;
        public LoadingViewHolder(View itemView) {
            super(itemView);
            progressBar = itemView.findViewById(R.id.progressBar1);
        }
    }

    // View Holder Load Native Ads
    private class LoadNAtiveAds extends RecyclerView.ViewHolder{
        AdView adView;
        public LoadNAtiveAds(View itemView) {
            super(itemView);
            adView = itemView.findViewById(R.id.adView);
            // The banner is requested once, when the holder is created; rebinding a recycled ad
            // holder does not request a new one.
            adView.loadAd(new AdRequest.Builder().build());
        }
    }
}
