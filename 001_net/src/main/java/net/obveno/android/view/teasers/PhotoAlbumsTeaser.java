package net.obveno.android.view.teasers;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import net.obveno.android.R;
import net.obveno.android.adapters.JSONAdapter;
import net.obveno.android.controllers.ExceptionController;
import net.obveno.android.rpc.VZApiClient;
import net.obveno.android.tools.LoadingActivity;
import net.obveno.android.tools.Settings;
import net.obveno.android.view.Box;
import net.obveno.android.view.LoadingEmptyFooter;
import net.obveno.api.client.VZRpcCallback;
import net.obveno.api.client.exceptions.RpcException;
import net.obveno.api.client.exceptions.VZServerException;
import net.obveno.api.client.response.VZCommonResponse;

import org.json.JSONObject;

public class PhotoAlbumsTeaser extends Box {

    private ListView photoAlbumsList;
    private LoadingEmptyFooter footer;
    private JSONAdapter photoAlbumsAdapter;
    private boolean loading;
    private LoadingActivity loadingIndicator;
    private static final int ALBUMS_LIMIT = 100;

    public PhotoAlbumsTeaser(Context context) {
        super(context);
        init();
    }

    public PhotoAlbumsTeaser(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), 6);
        
        Context c = getContext();
        setTitle(R.string.photo_albums);
        
        final LayoutInflater inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.photo_albums_teaser, this, true);
        
        // Photo Albums
        photoAlbumsList = (ListView) findViewById(android.R.id.list);
        enableSmoothScrolling();
        
        footer = new LoadingEmptyFooter(c);
        footer.setEmptyText(R.string.photo_albums_empty);
        photoAlbumsList.addFooterView(footer, null, false);
        
        String[] fromContent = {"imageSmall", "name", "photoCount", "createTime"}; 
        int[] types = {JSONAdapter.KEY_TYPE_IMAGE, JSONAdapter.KEY_TYPE_DEFAULT, JSONAdapter.KEY_TYPE_CUSTOM, JSONAdapter.KEY_TYPE_DEFAULT};
        int[] toLayout = {android.R.id.icon, R.id.album_name, R.id.album_photo_count, R.id.album_create_date};
        photoAlbumsAdapter = new JSONAdapter(c, R.layout.photo_albums_list_item, fromContent, types, toLayout);
        Settings settings = new Settings(c);
        int displayWidth = settings.getDisplayWidth();
        photoAlbumsAdapter.enableAd(c, displayWidth, 3, getClass().getName());
        photoAlbumsAdapter.setCustomRenderListener(new JSONAdapter.CustomRenderListener() {
            
            private CharSequence photos = getResources().getString(R.string.photos);
            
            public void onRenderTemporary(JSONObject content, String key, View itemView) {
                ((TextView) itemView).setText("");
            }
            
            public void onRender(JSONObject content, String key, View itemView) {
                ((TextView) itemView).setText(content.optInt(key) + " " + photos);
            }
        });        
        photoAlbumsList.setAdapter(photoAlbumsAdapter);
    }
    
    private void enableSmoothScrolling() {
        photoAlbumsList.setOnScrollListener(new AbsListView.OnScrollListener() {
            
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                photoAlbumsAdapter.onScrollStateChanged(view, scrollState);
            }
            
            public void onScroll(AbsListView view, int firstVisibleItem,
                    int visibleItemCount, int totalItemCount) {
                // nothing to do here
            }
        });
    }

    public void load(String userId) {
        if(!loading) {  // prevent multiple loading processes on a tab
            setLoading(true);
            photoAlbumsAdapter.clear();
            
            Context context = getContext();
            VZApiClient.getInstance(context).getPhotosAlbums(userId, ALBUMS_LIMIT, 0, new VZRpcCallback<VZCommonResponse>() {
                
                @Override
                public void onVZServerException(VZServerException e) {
                    setLoading(false);
                    ExceptionController.handleException(getContext(), ExceptionController.ERROR_LOAD_PHOTO_ALBUMS_FAILED);
                }
                
                @Override
                public void onSuccess(VZCommonResponse result) {
                    photoAlbumsAdapter.setItems(result.getValues());
                    setLoading(false);
                }
                
                @Override
                public void onRpcException(RpcException e) {
                    setLoading(false);
                    ExceptionController.handleRpcException(getContext(), ExceptionController.ERROR_LOAD_PHOTO_ALBUMS_FAILED, e);
                }
            });
        }
    }
    
    private void setLoading(boolean loading) {
        this.loading = loading;
        if(loadingIndicator != null) {
            if(loading) {
                loadingIndicator.incLoading();
            } else {
                loadingIndicator.decLoading();
            }
        }
        
        boolean empty = photoAlbumsAdapter.getCount() == 0;
        footer.setLoading(loading);
        footer.setEmpty(!loading && empty);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        photoAlbumsList.setOnItemClickListener(listener);
    }

    public void setLoadingIndicator(LoadingActivity loadingIndicator) {
        this.loadingIndicator = loadingIndicator;
    }
}
