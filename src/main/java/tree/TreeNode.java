package tree;

import core.ActionHelper;
import core.ExecutedCommandBackup;
import core.GpsService;
import core.TimerService;
import core.TimerServiceFactory;
import lookup.LookupTable;

public class TreeNode extends TimerService implements ExecutedCommandBackup {

  public final GpsService context;
  protected final TreeNode parent;
  /**
   * Each node builds its own factory and lookup table, so nodes never share them.
   */
  public final NodeFactory factory = new NodeFactory();
  public final LookupTable lookup = new LookupTable();

  public TreeNode(GpsService context, TreeNode parent) {
    super(null);

    this.context = context;
    this.parent = parent;
  }

  @Override
  public GpsService getContext() {
    return context;
  }

  public final TreeNode getParent() {
    return parent;
  }

  @Override
  public ActionHelper getActionHelper() {
    return actionHelper;
  }

  /**
   * create only forwards to the inherited getService; newService makes every service built here a
   * plain TimerService for the given location.
   */
  public static final class NodeFactory extends TimerServiceFactory {
    @Override
    protected TimerService newService(String location) {
      return new TimerService(location);
    }

    public TimerService create(String location) {
      return super.getService(location);
    }
  }
}
