package net.obveno.android.view.teasers;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import net.obveno.android.R;
import net.obveno.android.controllers.ExceptionController;
import net.obveno.android.rpc.VZApiClient;
import net.obveno.android.tools.LoadingActivity;
import net.obveno.android.tools.Utils;
import net.obveno.android.view.Box;
import net.obveno.android.view.LoadingEmptyFooter;
import net.obveno.api.client.VZRpcCallback;
import net.obveno.api.client.exceptions.RpcException;
import net.obveno.api.client.exceptions.VZServerException;
import net.obveno.api.client.response.VZCommonResponse;

import org.json.JSONArray;

public class PhotoLinksTeaser extends Box {

    private View content;
    private ImageView thumbnail;
    private LoadingEmptyFooter footer;
    private TextView linksTextView;
    private CharSequence linksText;
    private boolean loading;
    private LoadingActivity loadingIndicator;
    private VZCommonResponse firstResult;

    public PhotoLinksTeaser(Context context) {
        super(context);
        init();
    }

    public PhotoLinksTeaser(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    
    private void init() {
        Context c = getContext();
        
        // Layout
        setTitle(R.string.photo_links);
        LayoutInflater inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.photo_links_teaser, this, true);
        
        content = findViewById(R.id.content);
        footer = (LoadingEmptyFooter) findViewById(R.id.footer);
        footer.setEmptyText(R.string.photo_links_empty);
        thumbnail = (ImageView) findViewById(android.R.id.icon);
        linksTextView = (TextView) findViewById(android.R.id.text1);
        linksText = getResources().getString(R.string.photo_links);
        setLinkCount(0);
    }
    
    protected void setLinkCount(int linkCount) {
        linksTextView.setText(linkCount + " " + linksText);
    }

    protected void setThumbnail(String imageUrl) {
        Utils.setImage(getContext(), thumbnail, imageUrl);
    }

    @Override
    public void setOnClickListener(OnClickListener listener) {
        content.setOnClickListener(listener);
    }

    public void load(String userId) {
        if(!loading) {  // prevent multiple loading processes on a tab
            setLoading(true, true);
            
            Context context = getContext();
            VZApiClient vzApiClient = VZApiClient.getInstance(context);
            vzApiClient.getLinkedPhotos(userId, 1, 0, new VZRpcCallback<VZCommonResponse>() {
                
                @Override
                public void onVZServerException(VZServerException e) {
                    setLoading(false, true);
                    ExceptionController.handleException(getContext(), ExceptionController.ERROR_LOAD_PHOTO_LINKS);
                }
                
                @Override
                public void onSuccess(VZCommonResponse result) {
                    int linkCount = result.getTotal();
                    boolean empty = linkCount == 0 || result.getCount() == 0;
                    setLoading(false, empty);
                    
                    firstResult = result;
                    JSONArray linkedPhotos = firstResult.getValues();
                    
                    setLinkCount(linkCount);
                    if(empty) {
                        setThumbnail(null);
                        content.setVisibility(View.GONE);
                    } else {
                        setThumbnail(linkedPhotos.optJSONObject(0).optString("imageSmall"));
                        content.setVisibility(View.VISIBLE);
                    }
                }
                
                @Override
                public void onRpcException(RpcException e) {
                    setLoading(false, true);
                    ExceptionController.handleRpcException(getContext(), ExceptionController.ERROR_LOAD_PHOTO_LINKS, e);
                }
            });
        }
    }
    
    private void setLoading(boolean loading, boolean empty) {
        this.loading = loading;
        if(loadingIndicator != null) {
            if(loading) {
                loadingIndicator.incLoading();
            } else {
                loadingIndicator.decLoading();
            }
        }
        
        footer.setLoading(loading);
        footer.setEmpty(empty);
        content.setVisibility(loading ? View.GONE : View.VISIBLE);
    }

    /**
     * Provides the VZCommonResponse of the last successful getLinkedPhotos
     * service call, which may also be an empty result.
     * 
     * @return the last VZCommonResponse or <code>null</code>, if no call has succeeded yet
     */
    public VZCommonResponse getFirstResult() {
        return firstResult;
    }

    public void setLoadingIndicator(LoadingActivity loadingIndicator) {
        this.loadingIndicator = loadingIndicator;
    }
}
