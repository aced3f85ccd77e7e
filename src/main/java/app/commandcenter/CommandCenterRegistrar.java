package app.commandcenter;

import com.melvetor.bg.command.CommandCenterHandler;

import app.thread.ThreadUtil2;

import coverage.CoverageStatATask;
import coverage.CoverageStatBTask;

import xmg.mobilebase.basiccomponent.titan.Titan;
import xmg.mobilebase.command_center.CommandCenter;

public class CommandCenterRegistrar
{
  /**
   * Sets the upload provider class for the command center and registers the command handler for
   * push messages with this id, and the coverage commands (the first one's pending commands are
   * reloaded off the main thread).
   */
  public static void registerCommandCenter()
  {
    CommandCenter.setProviderClass(CommandCenterUploadProvider.class);
    Titan.registerTitanPushHandler(100020005, new CommandCenterHandler());
    CoverageStatATask coverageA = new CoverageStatATask();
    CommandCenter.getInstance().registerCommand("coverage_stat", command -> {
      coverageA.addCommand(command);
      return true;
    });
    CoverageStatBTask coverageB = new CoverageStatBTask();
    CommandCenter.getInstance().registerCommand("coverage_stat_version", command -> {
      coverageB.handleCommand(command);
      return true;
    });
    ThreadUtil2.execute(coverageA::restoreState);
  }
}
