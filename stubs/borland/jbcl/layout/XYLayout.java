// Stand-in for Borland JBCL's XYLayout: absolute placement, handed on to
// NetBeans' AbsoluteLayout, which does the work.
package borland.jbcl.layout;

import org.netbeans.lib.awtextra.AbsoluteLayout;

public class XYLayout extends AbsoluteLayout {
}
