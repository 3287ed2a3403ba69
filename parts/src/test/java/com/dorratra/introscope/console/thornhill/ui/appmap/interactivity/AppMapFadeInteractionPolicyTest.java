/*
 * Applies each animation policy to a fresh canvas and reads back that canvas's preference map to
 * check the flags it set. The controller proxy returns the canvas for every call. So whatever the
 * policy asks the controller for, it reaches the canvas whose preferences the helper returns.
 */
package com.dorratra.introscope.console.thornhill.ui.appmap.interactivity;

import static org.junit.Assert.assertEquals;

import com.dorratra.introscope.console.thornhill.ui.appmap.IMacroWindowController;
import com.tomsawyer.graphicaldrawing.TSEGraphManager;
import com.tomsawyer.interactive.swing.TSSwingCanvas;

import java.lang.reflect.Proxy;
import java.util.Map;

import org.junit.Test;

/**
 * The animation variants set their own flags when a viewer applies them.
 */
public class AppMapFadeInteractionPolicyTest {

	/**
	 * A new canvas per call keeps one policy's flags out of the other's result.
	 */
	private static Map<String, Object> apply(AInteractionPolicy policy) {
		final TSSwingCanvas canvas = new TSSwingCanvas(new TSEGraphManager());
		policy.applyPolicy((IMacroWindowController) Proxy.newProxyInstance(IMacroWindowController.class.getClassLoader(),
				new Class<?>[] { IMacroWindowController.class }, (proxy, method, args) -> canvas));
		return canvas.getPreferenceData();
	}

	@Test
	public void theFadeAndNoAnimationPoliciesTakeEffectThroughApplyPolicy() {
		Map<String, Object> fade = apply(new AppMapFadeInteractionPolicy());
		assertEquals(true, fade.get("animation:layoutFadeAnimation"));
		assertEquals(false, fade.get("animation:layoutInterpolationAnimation"));
		// For the no-animation policy only the interpolation and viewport flags are asserted; its
		// fade flag is not checked.
		Map<String, Object> none = apply(new AppMapNoAnimationInteractionPolicy());
		assertEquals(false, none.get("animation:layoutInterpolationAnimation"));
		assertEquals(false, none.get("animation:viewportChangeAnimation"));
	}
}
