package app.commandcenter;

import com.melvetor.bg.command.CommandCenterHandler;

import xmg.mobilebase.basiccomponent.titan.Titan;
import xmg.mobilebase.command_center.CommandCenter;

public class CommandCenterRegistrar
{
  /**
   * Sets the upload provider class for the command center and registers the command handler for
   * push messages with this id.
   */
  public static void registerCommandCenter()
  {
    CommandCenter.setProviderClass(CommandCenterUploadProvider.class);
    Titan.registerTitanPushHandler(100020005, new CommandCenterHandler());
  }
}
