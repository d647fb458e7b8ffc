package scratch;

import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;
import android.view.LayoutInflater;
import android.view.View;
import com.qualeto.android.mimi.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScratchTest {
	public static class A extends FragmentActivity {}
	public static class F extends android.support.v4.app.Fragment {}
	@Test
	public void t() throws Exception {
		A a = Robolectric.buildActivity(A.class).setup().get();
		a.setContentView(R.layout.activity_navigation);
		FragmentTabHost h = (FragmentTabHost) a.findViewById(android.R.id.tabhost);
		h.setup(a, a.getSupportFragmentManager(), R.id.realtabcontent);
		View v = LayoutInflater.from(a).inflate(R.layout.main_navigation_tab, null);
		h.addTab(h.newTabSpec("x").setIndicator(v), F.class, null);
		System.out.println("DBG parent=" + v.getParent() + " tw=" + h.getTabWidget().getChildCount());
	}
}
