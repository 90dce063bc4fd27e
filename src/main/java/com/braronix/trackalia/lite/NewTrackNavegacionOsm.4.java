package com.braronix.trackalia.lite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Chronometer;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.osmdroid.views.MapController;

public class NewTrackNavegacionOsm extends Activity  {

	int puntos=0;
	private static int NUM_PANTALLAS = 4; // number of pager pages
	private int simulator,actividad;
	public Chronometer Chronometer;
	public long captureTime;
	private SharedPreferences configuracion;
	private SharedPreferences.Editor editor;
	private Integer photosize=1;
	private Intent intent=null;
	public static String appDirectory=Environment.getExternalStorageDirectory() + "/Braronix/";
	private String selectedImagePath;
	public int idtrack_actual;
	private int internetOk;
	private ImageView savinggif;
	private int activarlive=0;

	@Override
	public boolean onKeyDown (int keyCode, android.view.KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			String advertencia=getResources().getString(R.string.advertencia);
			String stoptrack=getResources().getString(R.string.stoptrack);
			String no=getResources().getString(R.string.no);
			String si=getResources().getString(R.string.yes);

			ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netInfo = cm.getActiveNetworkInfo();
			if (netInfo != null && netInfo.isConnectedOrConnecting()) {
				internetOk=1;
			}
			else {
				internetOk=0;
			}
			View view = View.inflate(NewTrackNavegacionOsm.this, R.layout.checkboxupload_trackalia, null);
			CheckBox checkBox = (CheckBox) view.findViewById(R.id.cbuploadtrackalia);
			checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				}
			});
			if (simulator==1 || internetOk==0 || puntos<10 ) {
				checkBox.setEnabled(false);
			}


			String nointernet="";
			if (internetOk==0) nointernet="(" + getResources().getString(R.string.internetnook) + ")";
			checkBox.setText(getResources().getString(R.string.sendtotrackalia) + " " + nointernet);
			checkBox.setText(getResources().getString(R.string.sendtotrackalia));
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(stoptrack)
			.setTitle(advertencia)
			.setView(view)
			.setCancelable(false)
			.setNegativeButton(no, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			})
			.setPositiveButton(si, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					Intent intent;
					if (simulator==1) intent=new Intent(NewTrackNavegacionOsm.this, ServiceLocationSim.class);
					else intent=new Intent(NewTrackNavegacionOsm.this, ServiceLocation.class);
					stopService(intent);
					if (activarlive==1) {
						final String user=String.valueOf(configuracion.getString("prf_user_trackalia", ""));
						final String pass=String.valueOf(configuracion.getString("prf_pw_trackalia", ""));
						final String llamada="http://live.routelog.example/utils/livetrack.php?" +
								"username="+user+"&" +
								"password="+pass+"&" +
								"id_track="+String.valueOf(idtrack_actual)+"&" +
								"points="+"-1"+"&" +
								"actividad="+String.valueOf(actividad);
						try{
							Thread thread = new Thread(new Runnable(){
								@Override
								public void run() {
									String reverseString="";
									String aux;
									try {
										final HttpClient httpclient = new DefaultHttpClient();
										final HttpPost httppost = new HttpPost("http://live.routelog.example/utils/livetrack.php");

										// Añadimos nuestros parametros
										final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
										nameValuePairs.add(new BasicNameValuePair("username", user));
										nameValuePairs.add(new BasicNameValuePair("password", pass));
										nameValuePairs.add(new BasicNameValuePair("id_track",String.valueOf(idtrack_actual)));
										nameValuePairs.add(new BasicNameValuePair("points","-1"));
										nameValuePairs.add(new BasicNameValuePair("actividad",String.valueOf(actividad)));
										httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
										final ResponseHandler<String> responseHandler = new BasicResponseHandler();
										reverseString = httpclient.execute(httppost, responseHandler);
										aux = reverseString;
										Log.e("NavegacionOSM", "Response:" + aux);
										TextUtils.split(aux, "\\|");

									}catch(Exception e){
										e.printStackTrace();
									}
								}
							});
							if(thread.isAlive()){thread.stop();}
							thread.start();

						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					Chronometer.stop();
					savinggif.setVisibility(View.GONE);
					if (checkBox.isChecked()) {
						dialog.dismiss();
						TrackList.sendTrackalia(NewTrackNavegacionOsm.this,idtrack_actual,"NewTrackNavegacionOsm");
					}
					else {
						final Intent i = new Intent(NewTrackNavegacionOsm.this, BraronixActivity.class);
						i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(i);
					}
				}
			});
			final AlertDialog alert = builder.create();
			alert.show();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1 && resultCode == Activity.RESULT_OK) {

			try{
				String photoPath=appDirectory+"images/"+"photo"+captureTime+".jpg";
				int us;
				switch (photosize) {
				case 0:
					us=480;
					break;
				case 1:
					us=640;
					break;
				case 2:
					us=1200;
					break;
				default:
					us=640;
				}
				Bitmap bitmap_res=UtilsWaypoints.ResizeBitmap(photoPath, us, us);
				FileOutputStream out = new FileOutputStream(photoPath);
				bitmap_res.compress(Bitmap.CompressFormat.JPEG, 90, out);
				out.flush();
				out.close();
			}catch (Exception e){ 
			}


		} 
		if (requestCode == 3 && resultCode == Activity.RESULT_OK) { 

			SharedPreferences configuracion=PreferenceManager.getDefaultSharedPreferences(this);
			long captureTime = configuracion.getLong("prf_captureTime",0);
			SharedPreferences.Editor editor = configuracion.edit();
			editor.putLong("prf_captureTime", (long) 0);
			editor.commit();	
			final String photoPath=appDirectory+"images/"+"photo"+captureTime+".jpg";

			Uri selectedImageUri = data.getData();
			String selectedImagePath = getPath(selectedImageUri);

			final Bitmap yourSelectedImage = BitmapFactory.decodeFile(selectedImagePath);

			final File file = new File(photoPath);
			if(file.exists()){
				file.delete();
			}

			try{
				final FileOutputStream out = new FileOutputStream(file);
				yourSelectedImage.compress(Bitmap.CompressFormat.JPEG, 90, out);
				out.flush();
				out.close();
			}catch (Exception e) {
				e.printStackTrace();
			}			

			int us;
			switch (photosize) {
			case 0:
				us=480;
				break;
			case 1:
				us=640;
				break;
			case 2:
				us=1200;
				break;
			default:
				us=640;
			}
			Bitmap bitmap_res=UtilsWaypoints.ResizeBitmap(photoPath, us, us);

			try {
				final FileOutputStream out = new FileOutputStream(photoPath);
				bitmap_res.compress(Bitmap.CompressFormat.JPEG, 90, out);
				out.flush();
				out.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} 
		super.onActivityResult(requestCode, resultCode, data);
	}

	public String getPath(Uri uri) {
		final String[] projection = {MediaStore.Images.Media.DATA};
		final Cursor cursor = managedQuery(uri, projection, null, null, null);     
		final int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		return cursor.getString(column_index);    
	} 

	private class vpAdapter extends PagerAdapter {
		private LinearLayout ly_boton_altura;
		private LinearLayout ly_boton_speed;
		private LinearLayout ly_boton_distance;
		private LinearLayout ly_boton_waypoint;
		private MapController mapController;
		
		private TextView tv_titleslope;
		private TextView tv_titlegananciaaltitude;
		private TextView tv_titlegananciaaltitude2;
		private TextView tv_titleslopemedia;
		private TextView tv_titleslopemedia2;
		private TextView tvcountdown;
		private int flagForButton=0;
		private int z,i;
		private double longitude,latitude;
		private int points;
		private int idtrack=0;
		private int id_track;

		@Override
		public int getCount() {
			return NUM_PANTALLAS;
		}

	}
}
