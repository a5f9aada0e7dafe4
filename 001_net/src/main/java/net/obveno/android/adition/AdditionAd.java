/*
 * Fetches and shows a banner ad. getAd stores the target view and works out a placement id from
 * the caller's class name and network setting. It then calls getTargeting, which asks VZApiClient
 * for targeting values. On success, a background thread calls the ad server and parses the XML
 * reply into AddImage entries. It picks the last entry no wider than width, downloads that image
 * and posts to handler. The handler shows the bitmap in the ImageView or GifView and opens the
 * click URL on tap. All of this state lives in fields, so a second getAd call overwrites the first
 * one's.
 */
package net.obveno.android.adition;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;

import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import net.obveno.android.rpc.VZApiClient;
import net.obveno.android.tools.Settings;
import net.obveno.android.tools.StyledResources;
import net.obveno.android.tools.Utils;
import net.obveno.android.view.GifView;
import net.obveno.api.client.VZRpcCallback;
import net.obveno.api.client.exceptions.RpcException;
import net.obveno.api.client.exceptions.VZServerException;
import net.obveno.api.client.response.VZCommonResponse;

import org.apache.http.HttpResponse;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class AdditionAd {
	/**
	 * Rebuilt on each parse, in the order the image nodes appear in the reply.
	 */
	private ArrayList<AddImage> AddImageList;
	/**
	 * Filled first from the text of the root's second child, then replaced by the chosen image's
	 * click attribute when that attribute is present. Tapping the ad opens this URL.
	 */
	private String mobilead_clickurl;
	private Context con;
	private String sid;
	private String targetingString;
	private ImageView MyimageView;
	private GifView MygifView;
	private View myView;
	private Bitmap bm;
	private Thread t;
	/**
	 * Maximum pixel width an ad image may have for loadImage to choose it.
	 */
	private int width;
	private InputStream in;
	private AditionCallback<Object> callback;
	private static final String TAG = AdditionAd.class.getSimpleName();

	public AdditionAd(int width) {
		this.width = width;
	}
	
	/**
	 * callback is only replaced when non-null, so passing null keeps any callback set by an
	 * earlier call.
	 */
	public void getAd(Context con,ImageView MyimageView,String Classname,AditionCallback<Object> callback) {
		this.con = con;
		this.MyimageView = MyimageView;
		this.MygifView = null;
		if (callback != null) this.callback=callback;
		sid = getSID(Classname);
		
		getTargeting();
		
	}
	/**
	 * This overload never sets callback. myView is also made visible once the ad appears.
	 */
	public void getAd(Context con,GifView MygifView, String Classname, View myView) {
		this.con = con;
		this.MyimageView = null;
		this.MygifView = MygifView;
		this.myView = myView;
		sid = getSID(Classname);
		
		getTargeting();
		
	}
	
	
	public void getTargeting () {
		VZApiClient.getInstance(con).getTargeting(new VZRpcCallback<VZCommonResponse>() {

			public void onSuccess(VZCommonResponse result) {
				System.out.println("onSuccess");
				targetingString = result.getValues().toString();
				// Removes the first two and last two characters of the values' string form; a
				// 10-character string keeps indices 2 to 7. The result is appended right after the
				// sid value with no separator added here.
				targetingString = targetingString.substring(2, targetingString.length() - 2);
				
				// The HTTP call blocks, so it runs on its own thread rather than in the RPC
				// callback.
				t = new Thread() {
					public void run() {
						AditionRequest();
					}
				};
				t.start();
			}

			public void onVZServerException(VZServerException e) {
				if (callback != null) callback.onAditionException();
			}

			// No callback fires for this error.
			public void onRpcException(RpcException e) {
			}
		});
	}
	
	public void AditionRequest () {
		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpGet httpget = new HttpGet("http://obveno.adfarm1.adition.com/banner?wpt=X&sid=" + sid + targetingString);
		try {
			ResponseHandler<String> responseHandler = new BasicResponseHandler();
			HttpResponse resp = httpClient.execute(httpget);
			//wenn kein Inhalt
			String response = responseHandler.handleResponse(resp);
			// An empty or null body is reported as a failure.
			if ((response != null) && (response.length() > 0)) {
				DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
				// externe Entitäten nicht auflösen
				try {
					// If the parser does not support these features, the error is ignored and
					// parsing goes ahead.
					dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
					dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				} catch (ParserConfigurationException pce) {
				}
				DocumentBuilder dBuilder;

				dBuilder = dbFactory.newDocumentBuilder();
				InputSource is = new InputSource(new StringReader(
						response));

				Document doc = dBuilder.parse(is);
				// Parsing, image selection and the image download all stay on this background
				// thread.
				parseXML16(doc);
			} else {
				if (callback != null) callback.onAditionException();
			}
		} catch (Exception e) {
			if (callback != null) callback.onAditionException();
		} 
		

	}

	/**
	 * Children of the root are read by index. Index 1 supplies the click text and index 3 holds
	 * the image nodes; indices 0 and 2 are read and discarded. Any exception ends the parse
	 * silently, and no callback fires.
	 */
	private void parseXML16(Document d) {
		AddImageList = new ArrayList<AddImage>();
		try {
			Element e = d.getDocumentElement();
			e.getAttribute("id");
			NodeList content = e.getChildNodes();

			content.item(0).getChildNodes().item(0)
					.getNodeValue();
			String mobilead_code = content.item(1).getChildNodes().item(0)
					.getNodeValue();
			mobilead_clickurl = mobilead_code;

			content.item(2).getChildNodes().item(0)
					.getNodeValue();
			Node images = content.item(3);
			NodeList imageslist = images.getChildNodes();

			int lenght = imageslist.getLength();

			for (int i = 0; i < lenght; i++) {
				AddImage myAdd = new AddImage();
				Node image = imageslist.item(i);
				// height, width, path and id are required, and a missing one aborts the whole
				// parse. zp and click are optional and stay null when absent.
				myAdd.height = Integer.parseInt(image.getAttributes()
						.getNamedItem("height").getNodeValue());
				myAdd.width = Integer.parseInt(image.getAttributes()
						.getNamedItem("width").getNodeValue());
				myAdd.imageUrl = image.getAttributes().getNamedItem("path")
						.getNodeValue();
				myAdd.imageId = image.getAttributes().getNamedItem("id")
						.getNodeValue();

				try {
					myAdd.zp = image.getAttributes().getNamedItem("zp")
							.getNodeValue();
				} catch (Exception e1) {

				}

				try {
					myAdd.click = image.getAttributes().getNamedItem("click")
							.getNodeValue();
				} catch (Exception e1) {

				}
				AddImageList.add(myAdd);
			}
			loadImage();
		} catch (Exception e) {
		}

	}

	/**
	 * The no-argument Handler binds to the Looper of the thread that builds this object. Messages
	 * run there, so the view updates need that thread to be the UI thread.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (MyimageView != null) {	
				MyimageView.setImageBitmap(bm);
				MyimageView.setVisibility(View.VISIBLE);

				MyimageView.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						Intent i = new Intent(Intent.ACTION_VIEW);
						i.setData(Uri.parse(mobilead_clickurl));
						// NEW_TASK lets startActivity work even when con is not an Activity
						// context.
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						con.startActivity(i);
					}
				});
			}
			if (MygifView != null) {	
				MygifView.setGif(in,bm);
				MygifView.play();
				MygifView.setVisibility(View.VISIBLE);
				if (myView != null) myView.setVisibility(View.VISIBLE);
				
				MygifView.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						Intent i = new Intent(Intent.ACTION_VIEW);
						i.setData(Uri.parse(mobilead_clickurl));
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						con.startActivity(i);
					}
				});
			}
			// onSuccess fires only after the ad has been put on screen.
			if (callback != null) callback.onSuccess();
		}
	};

	public void loadImage() {
		String url = null;
		String zp = null;
		try {
		int size = AddImageList.size();
		
		// von hinten nach vorne das erste Bild nehmen, das in die Breite passt
		for (int i=size - 1; i >= 0; i--) {	
			int img_width = AddImageList.get(i).width;

			if (img_width <= width)  {
				url = AddImageList.get(i).imageUrl;	
				if (AddImageList.get(i).click != null) {				
					mobilead_clickurl = AddImageList.get(i).click;
				}
				if (AddImageList.get(i).zp != null) {
					zp = AddImageList.get(i).zp;
					// The downloaded bitmap is discarded; only the request is made.
					Utils.getBitmapFromUrl(zp);
				}
				i = -1;
			}
		} 
		
		// If no bitmap comes back, no message is sent and neither callback method fires.
		bm = Utils.getBitmapFromUrl(url);
		
		if (bm != null) {
			Message myMessage = new Message();
			myMessage.obj = bm;
			// The handler reads the bm field, not msg.obj.
			handler.sendMessage(myMessage);
		}
		} catch (Exception e) {
			if (callback != null) callback.onAditionException();
		}

	}

	
	// Werbeplatz-ID anhand des Klassennamens und des Netzwerks
	public String getSID (String name) {

		// Keeps only the simple class name, so "a.b.AdTeaser" becomes "AdTeaser". A name without a
		// dot stays as it is because lastIndexOf returns -1.
		name = name.substring(name.lastIndexOf(".") + 1);
		// Used for any class or network not listed below.
		String sid_id = "422337";
		
		// Reads con, so getAd must assign con before calling this method, which it does.
		Settings settings = new Settings(con);
		switch (settings.getNetwork()) {
			case StyledResources.NETWORK_ID_STUDI:
				// The checks are independent ifs, not else-ifs, and the names are distinct, so at
				// most one of them matches.
				if(name.equals("InterstitialActivity")) {
					sid_id = "422337";
				}
				if(name.equals("AdTeaser")) {
					sid_id = "422336";
				}
				if(name.equals("ProfileActivity")) {
					sid_id = "422341";
				}
				if(name.equals("PhotoAlbumsTeaser")) {
					sid_id = "422341";
				}
				if(name.equals("RosterActivity")) {
					sid_id = "422339";
				}
				if(name.equals("PinboardActivity")) {
					sid_id = "422341";
				}
				if(name.equals("Inbox") || name.equals("Outbox")) {
					sid_id = "422339";
				}
				if(name.equals("FriendTickerDetailsActivity") || name.equals("PlacesHeaderFooter")) {
					sid_id = "422343";
				}
				break;
			case StyledResources.NETWORK_ID_MEIN:
				if(name.equals("InterstitialActivity")) {
					sid_id = "422315";
				}
				if(name.equals("AdTeaser")) {
					sid_id = "422314";
				}
				if(name.equals("ProfileActivity")) {
					sid_id = "422333";
				}
				if(name.equals("PinboardActivity")) {
					sid_id = "422333";
				}
				if(name.equals("PhotoAlbumsTeaser")) {
					sid_id = "422333";
				}
				if(name.equals("RosterActivity")) {
					sid_id = "422331";
				}
				if(name.equals("Inbox") || name.equals("Outbox")) {
					sid_id = "422331";
				}
				if(name.equals("FriendTickerDetailsActivity")) {
					sid_id = "422335";
				}
				break;
			case StyledResources.NETWORK_ID_SCHUELER:
				if(name.equals("InterstitialActivity")) {
					sid_id = "422346";
				}
				if(name.equals("AdTeaser")) {
					sid_id = "422345";
				}
				if(name.equals("ProfileActivity")) {
					sid_id = "422350";
				}
				if(name.equals("PinboardActivity")) {
					sid_id = "422350";
				}
				if(name.equals("PhotoAlbumsTeaser")) {
					sid_id = "422350";
				}
				if(name.equals("RosterActivity")) {
					sid_id = "422348";
				}
				if(name.equals("Inbox") || name.equals("Outbox")) {
					sid_id = "422348";
				}
				if(name.equals("FriendTickerDetailsActivity")) {
					sid_id = "422352";
				}
				break;
		}
		
		return sid_id;
	}
	
	/**
	 * One size variant of the ad image, filled from a single image node's attributes.
	 */
	static class AddImage {
		int width;
		int height;
		String imageUrl;
		String imageId;

		String click;
		String zp;
	}
}
