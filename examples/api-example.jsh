// A caller of the VLinkApi through the Api dispatcher, for the calls no p3vlink operation makes.
// Run against the started server: jshell --class-path "target/classes:$(cat target/classpath.txt)" examples/api-example.jsh
import com.lorsaza.management.api.common.Api;
import com.lanravo.vlink.VLinkApi;
import java.util.Arrays;

Api api = Api.connect("127.0.0.1", 9999);
VLinkApi vlm = api.getVLinkApi();
System.out.println("VLM running: " + vlm.isVlmRunning());
System.out.println("SCE sce1 exists: " + vlm.isSceExist("sce1"));
System.out.println("SCE of cmts1: " + vlm.getDeviceSceName("cmts1"));
System.out.println("giaddrs of cmts1: " + Arrays.toString(vlm.getDeviceAliases("cmts1")));
System.out.println("up vlinks of cmts1 {id, mac layer}: " + Arrays.deepToString(vlm.getDeviceVlinks("cmts1", "upVlinkId")));
int[] ids = vlm.getVlinkIDs(new String[] { "cmts1_Cable1/0-ds3", "cmts1_Cable1/0-us0" });
System.out.println("ids of cmts1_Cable1/0-ds3 and cmts1_Cable1/0-us0: " + Arrays.toString(ids));
System.out.println("down channel with id " + ids[0] + ": " + vlm.getChannelName(ids[0], (short) 1, "cmts1"));
System.out.println("vlink name by host name: " + vlm.changeVlinkName("cmts1-host_Cable1/0-ds3"));
api.close();
/exit
