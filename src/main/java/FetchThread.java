/**
 * Background thread that submits the player's score through the owning scene's loader and reports
 * the result by writing fields on that scene. run reads display, userName, phone and viaWap from
 * the scene and stores the server reply in message. Every path ends with uploadStep set to 999.
 * errorCode is set to 16 when there is no reply or the reply is "fail", to 17 for "-1", and to 18
 * otherwise, in which case message is trimmed.
 */
final class FetchThread extends Thread
{

  private final FishingScene2 owner;

  FetchThread(FishingScene2 scene)
  {
    owner = scene;
  }

  public final void run()
  {
    byte[] data;
    if ((data = owner.loader.submitScore(owner.display, owner.userName, owner.phone, owner.viaWap)) == null)
    {
      owner.errorCode = 16;
      owner.uploadStep = 999;
      return;
    }
    char[] chars = new char[10];
    for (int i = 0; i < 10 && i < data.length; i++)
      chars[i] = (char)data[i];

    // A response starting like an XML page is retried once
    if (String.valueOf(chars).indexOf("xml") != -1)
      data = owner.loader.submitScore(owner.display, owner.userName, owner.phone, owner.viaWap);
    if (data == null)
    {
      owner.errorCode = 16;
      owner.uploadStep = 999;
      return;
    }
    owner.message = new String(data);

    if (owner.message.equals("fail"))
    {
      owner.errorCode = 16;
      owner.uploadStep = 999;
      return;
    }

    if (owner.message.equals("-1"))
    {
      owner.errorCode = 17;
      owner.uploadStep = 999;
      return;
    }

    owner.message = owner.message.trim();
    owner.errorCode = 18;
    owner.uploadStep = 999;
    System.gc();
  }
}
