/* Jobs 6 and 14: where staff alerts go, and in which language. */
package fyi.coolapps.uncast;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Alert routing to ChatShield or the players with uncast.alerts, and Spanish for players only. */
class AlertJobsTest extends Harness {

    /**
     * With ChatShield present, the staff alert goes to it alone and not to players holding
     * uncast.alerts, while the pourer still gets the refusal. After the reload with
     * alerts.chatshield set to false, alerts go to those players again.
     */
    @Test
    void chatShieldTakesTheStaffAlertUnlessSwitchedOff() throws IOException {
        server.chatShield();
        enable();
        // A pour at y 100 is 36 blocks above the ground, over the 12 the refusal names, so it is
        // refused and alerted.
        List<String> out = run("join alex uncast.alerts", "join bob uncast.alerts", "pour alex world 0 100 0");
        assertEquals(List.of("[ChatShield] staff alert from Uncast: alex tried to pour lava 36 blocks above the ground at world 0 100 0."),
                with(out, "[ChatShield]"));
        assertEquals(List.of(), with(out, "[to bob]"));
        assertEquals(List.of("[to alex] [Uncast] That lava would fall too far: at most 12 blocks here."),
                with(out, "[to alex]"));
        write("config.yml", "alerts:\n  chatshield: false\n");
        // The reload must run before the second pour so that the changed config.yml is in use. The
        // second player pours this time, so the first, who holds uncast.alerts, is the one who
        // receives the alert.
        out = run("uncast reload", "pour bob world 0 100 0");
        assertEquals(List.of(), with(out, "[ChatShield]"));
        assertTrue(out.contains("[to alex] [Uncast] bob tried to pour lava 36 blocks above the ground at world 0 100 0."));
    }

    /**
     * Setting language to es changes only what players read: the pourer and the alert holder get
     * Spanish, while the bare console line stays English.
     */
    @Test
    void spanishForPlayersEnglishForTheConsole() throws IOException {
        write("config.yml", "language: es\n");
        enable();
        List<String> out = run("join alex", "join bob uncast.alerts", "pour alex world 0 100 0");
        assertTrue(out.contains("[to alex] [Uncast] Esa lava caería demasiado: aquí como mucho 12 bloques."));
        assertTrue(out.contains("[to bob] [Uncast] alex intentó verter lava a 36 bloques del suelo en world 0 100 0."));
        assertTrue(out.contains("[Uncast] alex tried to pour lava 36 blocks above the ground at world 0 100 0."));
    }
}
