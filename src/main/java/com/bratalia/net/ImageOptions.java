package com.bratalia.net;

import android.graphics.Bitmap;

import com.a.a.b.c_2;
import com.bratalia.R;

public class ImageOptions {
	
	public static c_2 coverOptions = null;
	public static c_2 headOptions = null;
	public static c_2 plainOptions = null;
    
    static {
    	// All three decode as RGB_565, which takes 2 bytes per pixel with no alpha, half the
    	// memory of ARGB_8888.
    	coverOptions = new c_2.a_2()
		.a(R.drawable.loading_img)
		.b(R.drawable.no_cover)
		.c(R.drawable.no_cover)
		.a(true)
		.b(true)
		.a(Bitmap.Config.RGB_565)
		.a();
    	
    	headOptions = new c_2.a_2()
		.a(R.drawable.default_head)
		.b(R.drawable.default_head)
		.c(R.drawable.default_head)
		.a(true)
		.b(true)
		.a(Bitmap.Config.RGB_565)
		.a();
    	
    	plainOptions = new c_2.a_2()
		.a(0)
		.b(0)
		.c(0)
		.a(true)
		.b(true)
		.a(Bitmap.Config.RGB_565)
		.a();
    }
    
}
