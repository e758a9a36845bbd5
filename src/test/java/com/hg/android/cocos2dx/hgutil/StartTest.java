package com.hg.android.cocos2dx.hgutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.widget.RelativeLayout;

import com.hg.android.cocos2dx.Application;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.junit.Test;

public class StartTest extends AppTestBase {

	@Test
	public void activityStartsWithTheGlViewInItsLayout() {
		RelativeLayout layout = (RelativeLayout) activity.findViewById(R.id.layout);
		assertSame(activity.getGLView(), layout.getChildAt(0));
		assertSame(activity, Application.getInstance());
		assertSame(activity, Cocos2dxActivity.getContext());
	}
}
