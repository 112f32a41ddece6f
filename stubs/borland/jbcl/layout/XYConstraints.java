// Stand-in for Borland JBCL's XYConstraints: x, y, width and height, -1 taking
// the preferred size, handed on to NetBeans' AbsoluteConstraints.
package borland.jbcl.layout;

import org.netbeans.lib.awtextra.AbsoluteConstraints;

public class XYConstraints extends AbsoluteConstraints {
	public XYConstraints(int x, int y, int width, int height) {
		super(x, y, width, height);
	}
}
