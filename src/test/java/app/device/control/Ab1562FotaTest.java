/*
 * Runs the FotaControlJobs update tests for AB1562 and adds a read of both buds' ROFS versions
 * through Ab1562FotaControl, done before any DFU info request.
 */
package app.device.control;

import static org.junit.Assert.assertEquals;

import com.lorvevel.sdk.api.ota.FotaSettings;
import com.lorvevel.sdk.api.utils.DeviceRole;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;

import com.lorvevel.utapp.sdk.ShowAnswer;

import earbud.FotaDevice;
import earbud.TestLink;

/**
 * Firmware update of the Ab1562 family (chip name "AB1562") through DeviceControlManager.
 */
public class Ab1562FotaTest extends FotaControlJobs {
    @Override
    String chipName() {
        return "AB1562";
    }

    @Test
    public void rofsVersionsBeforeAnyDfuInfo() {
        byte[] agentFs = "ROFS-4.2\0".getBytes(StandardCharsets.US_ASCII);
        byte[] partnerFs = "ROFS-4.1\0".getBytes(StandardCharsets.US_ASCII);
        // Each bud's flash gets a NUL-terminated string at FotaDevice.FILE_SYSTEM_ADDRESS. The
        // expected text has no NUL, so the reader stops at the terminator.
        System.arraycopy(agentFs, 0, earbud.bud(0).fota.flash, FotaDevice.FILE_SYSTEM_ADDRESS, agentFs.length);
        System.arraycopy(partnerFs, 0, earbud.bud(1).fota.flash, FotaDevice.FILE_SYSTEM_ADDRESS, partnerFs.length);
        Ab1562FotaControl fota2 = (Ab1562FotaControl) fota;
        // each request waits for the earbud's answer, so it runs beside the main looper
        CompletableFuture<String> both = CompletableFuture.supplyAsync(
                () -> ShowAnswer.text(fota2.requestROFSVersion(FotaSettings.FotaTargetEnum.Dual)));
        // The dual request finishes before the agent request starts, so the two never overlap on
        // the link.
        TestLink.waitFor(both::isDone);
        CompletableFuture<String> agent = CompletableFuture.supplyAsync(
                () -> ShowAnswer.text(fota2.getRofsVersion(DeviceRole.TWS_MASTER)));
        TestLink.waitFor(agent::isDone);
        // The dual read gives the agent's version first and the partner's second. The TWS_MASTER
        // read gives only bud 0's version.
        assertEquals("{rofsVersion=ROFS-4.2, partnerRofsVersion=ROFS-4.1}", both.join());
        assertEquals("{rofsVersion=ROFS-4.2}", agent.join());
    }
}
