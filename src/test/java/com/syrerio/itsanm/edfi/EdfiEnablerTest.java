/*
 * Tests the EdfiEnabler command-line tool end to end by starting it as a child process. It is
 * started either through EdfiEnabler.sh with TSNM_SM_HOME pointing at a temporary manager home, or
 * through the java launcher with a forced os.name and target/classes on the class path. Each test
 * writes property or registration files under the temporary folder and runs one action. It then
 * compares the full text of the changed files and their backup copies with fixed expected strings.
 * run stores the exit code in status, so a test must read status right after the call it checks.
 */
package com.syrerio.itsanm.edfi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs EdfiEnabler as a separate process, the way a user does, on files made in a temporary folder.
 */
public class EdfiEnablerTest {
    /**
     * The spaces around '=' are deliberate: USER_DISABLED and the enable test expect the rewritten
     * line without them.
     */
    private static final String USER = "EDFIState = enabled\nPollInterval=300\n";
    /**
     * Covers a leading space, spaced '=' and an empty value. The expected disabled form prefixes
     * '#' to each PFAService and FIService line and leaves TopologyService alone.
     */
    private static final String SERVICES = "PFAService=com.a.Pfa\n FIService = com.a.Fi\nFIService=\nTopologyService=com.a.Topo\n";
    private static final String USER_DISABLED = "EDFIState=disabled\nPollInterval=300\n";
    private static final String SERVICES_DISABLED = "#PFAService=com.a.Pfa\n# FIService = com.a.Fi\n#FIService=\nTopologyService=com.a.Topo\n";
    private static final String REG = "Menu SanManager {\n"
            + "    \"ED/FI Properties...\" _P f.action edfiProperties;\n"
            + "    \"ED/FI Configuration...\" _C f.action edfiConfiguration;\n"
            + "    \"ED/FI\" f.menu EdfiMenu;\n"
            + "    \"Topology...\" _T f.action topology;\n}\n";
    private static final String REG_DISABLED = "Menu SanManager {\n"
            + "/*    \"ED/FI Properties...\" _P f.action edfiProperties;*/\n"
            + "/*    \"ED/FI Configuration...\" _C f.action edfiConfiguration;*/\n"
            + "    \"ED/FI\" f.menu EdfiMenu;\n"
            + "    \"Topology...\" _T f.action topology;\n}\n";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Exit code of the most recent process; each call to run overwrites it.
     */
    private int status;

    /** Runs the command in the temporary folder, with TSNM_SM_HOME set when home is given; returns its output. */
    private String run(File home, String... command) throws IOException, InterruptedException {
        // Merging stderr means error and usage messages appear in the returned text. The temporary
        // root as working directory keeps relative paths inside the folder.
        ProcessBuilder builder = new ProcessBuilder(command).directory(tmp.getRoot()).redirectErrorStream(true);
        if (home != null) {
            builder.environment().put("TSNM_SM_HOME", home.getPath());
        }
        Process process = builder.start();
        // The output is read fully before waitFor, so the child cannot stall on a full pipe.
        String output = new String(process.getInputStream().readAllBytes());
        status = process.waitFor();
        return output;
    }

    private String manager(File home, String action) throws Exception {
        // The script path resolves against the test JVM's working directory, not the temporary
        // folder.
        return run(home, "sh", new File("EdfiEnabler.sh").getAbsolutePath(), action, "-M");
    }

    private String console(String osName, String... args) throws Exception {
        // Setting os.name on the command line makes the tool's platform checks see the given name
        // whatever the host is. TSNM_SM_HOME is not set here.
        List<String> command = new ArrayList<>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(), "-Dos.name=" + osName,
                "-cp", new File("target/classes").getAbsolutePath(), EdfiEnabler.class.getName()));
        command.addAll(Arrays.asList(args));
        return run(null, command.toArray(new String[0]));
    }

    private File managerHome(String user, String services) throws IOException {
        // TemporaryFolder.newFolder fails if the folder already exists, so each test can build
        // only one manager home.
        File conf = tmp.newFolder("manager", "conf");
        write(new File(conf, "user.properties"), user);
        write(new File(conf, "services.properties"), services);
        // Returns the manager folder, the parent of conf, which becomes TSNM_SM_HOME.
        return conf.getParentFile();
    }

    private File regDir(String lang) {
        // Registration files are placed under this path below the temporary root, the child's
        // working directory.
        return new File(tmp.getRoot(), "c:/usr/ov/registration/" + lang);
    }

    private static void write(File file, String text) throws IOException {
        // Creates missing language and conf directories, so tests only name the file.
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
    }

    private static String read(File file) throws IOException {
        return Files.readString(file.toPath());
    }

    @Test
    public void disableOnManagerSetsStateAndCommentsOutServices() throws Exception {
        File home = managerHome(USER, SERVICES);
        assertTrue(manager(home, "-d").contains("Successful!!!"));
        assertEquals(USER_DISABLED, read(new File(home, "conf/user.properties")));
        assertEquals(SERVICES_DISABLED, read(new File(home, "conf/services.properties")));
        // The _orig files must hold the text from before the change.
        assertEquals(USER, read(new File(home, "conf/user_orig.properties")));
        assertEquals(SERVICES, read(new File(home, "conf/services_orig.properties")));
    }

    @Test
    public void enableOnManagerRestoresStateAndServices() throws Exception {
        File home = managerHome(USER_DISABLED, SERVICES_DISABLED);
        assertTrue(manager(home, "-e").contains("Successful!!!"));
        // Written as a literal because the expected line has no spaces, unlike USER.
        assertEquals("EDFIState=enabled\nPollInterval=300\n", read(new File(home, "conf/user.properties")));
        assertEquals(SERVICES, read(new File(home, "conf/services.properties")));
        // When enabling, the backup holds the disabled text that was given as input.
        assertEquals(SERVICES_DISABLED, read(new File(home, "conf/services_orig.properties")));
    }

    @Test
    public void disableOnConsoleCommentsOutEdfiActionsInEachLanguage() throws Exception {
        write(new File(regDir("c"), "SanManager.reg"), REG);
        write(new File(regDir("jpn"), "SanManager.reg"), REG);
        // Only "c" is passed after -N, yet the assertions below expect both existing languages to
        // be changed.
        assertTrue(console("Windows 10", "-d", "-N", "c").contains("Successful!!!"));
        for (String lang : new String[] {"c", "jpn"}) {
            assertEquals(REG_DISABLED, read(new File(regDir(lang), "SanManager.reg")));
            assertEquals(REG, read(new File(regDir(lang), "SanManager.reg_old")));
        }
        // A language with no SanManager.reg must not get a directory created for it.
        assertFalse(regDir("chs").exists());
    }

    @Test
    public void enableOnConsoleRestoresEachLanguage() throws Exception {
        write(new File(regDir("c"), "SanManager.reg"), REG_DISABLED);
        write(new File(regDir("kor"), "SanManager.reg"), REG_DISABLED);
        assertTrue(console("Windows 10", "-e", "-N", "c").contains("Successful!!!"));
        assertEquals(REG, read(new File(regDir("c"), "SanManager.reg")));
        assertEquals(REG, read(new File(regDir("kor"), "SanManager.reg")));
    }

    @Test
    public void errorsPrintTheirMessageAndChangeNothing() throws Exception {
        // Checks no arguments, an unknown flag, and -N with no value; each must print usage and
        // exit with 255.
        for (String[] args : new String[][] {{}, {"-d", "-X"}, {"-e", "-N"}}) {
            assertTrue(Arrays.toString(args), console("Windows 10", args).startsWith("Usage: EdfiEnabler"));
            assertEquals(255, status);
        }

        // The home has no conf files, so the manager path must report an error and no success.
        String output = manager(tmp.newFolder("empty"), "-d");
        assertTrue(output.contains("Error encountered while trying to disable/enable EDFI."));
        assertFalse(output.contains("Successful!!!"));

        // No registration files exist yet here, so the console path must fail.
        output = console("Windows 10", "-d", "-N", "c");
        assertTrue(output.contains("Error encountered while trying to disable/enable EDFI for Netview Console."));
        assertFalse(output.contains("Successful!!!"));

        write(new File(regDir("c"), "SanManager.reg"), REG);
        // With a non-Windows os.name the tool must refuse, leaving the file unchanged and writing
        // no backup.
        assertTrue(console("Linux", "-d", "-N", "c").contains("Netview Console is not installed"));
        assertEquals(REG, read(new File(regDir("c"), "SanManager.reg")));
        assertFalse(new File(regDir("c"), "SanManager.reg_old").exists());
    }
}
