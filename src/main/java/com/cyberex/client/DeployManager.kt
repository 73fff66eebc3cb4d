/*
 * Installs or removes the server on a remote host over SSH through JSch. Both [install] and
 * [uninstall] go through [run], which admits one operation at a time, clears [output], opens a
 * session on the IO dispatcher, runs the steps and always disconnects and lowers the flag. Each
 * step is a shell command run by [exec], whose output lines, like every progress message, are
 * appended to [output] by [line] and copied into the tunnel log. A command that exits non-zero or
 * any thrown exception ends the operation, and its message becomes both an ERR line and the
 * returned text.
 */
package com.cyberex.client

import android.content.Context
import com.cyberex.client.ui.DeployOutputLevel
import com.cyberex.client.ui.DeployOutputLine
import com.cyberex.client.ui.SSHExecResult
import com.cyberex.client.ui.ServerArchitecture
import com.jcraft.jsch.ChannelExec
import com.jcraft.jsch.JSch
import com.jcraft.jsch.Session
import java.io.ByteArrayOutputStream
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext

/**
 * Installs and removes the server over SSH. Every step goes to [output] and to the log under a
 * "deploy_" key, so LogsTab follows it while [isDeploying] is true.
 */
object DeployManager {
    /**
     * Holds the binary and its env file; under Docker it is mounted into the container at the same
     * path, so the same absolute paths work on both sides.
     */
    private const val DIR = "/opt/cyberex"
    /**
     * Only [run] changes this, and compareAndSet makes its check and set one atomic step.
     */
    private val deploying = MutableStateFlow(false)
    val isDeploying: StateFlow<Boolean> = deploying.asStateFlow()
    /**
     * Fraction from 0 to 1 for the UI; a failed run leaves it at the last step's value, a
     * successful one sets it to 1.
     */
    val progress = MutableStateFlow(0f)
    val output = MutableStateFlow<List<DeployOutputLine>>(emptyList())

    /** Counts the operations, so each one's log lines keep keys of their own. */
    private var runs = 0

    /**
     * Logs the fraction as a whole percent, e.g. 0.45 becomes "45% · Загрузка …".
     */
    fun updateProgress(progress: Float, text: String) {
        this.progress.value = progress
        line("${(progress * 100).roundToInt()}% · $text", DeployOutputLevel.LOG)
    }

    private fun line(message: String, level: DeployOutputLevel) {
        // A new list replaces the old one, so StateFlow collectors see a changed value for every
        // added line.
        val lines = output.value + DeployOutputLine(message, level)
        output.value = lines
        // The key joins the run counter and the line count, e.g. the third line of the second
        // operation is "deploy_2_3", so no line overwrites another; the last argument is true only
        // for ERR lines.
        TunnelManager.updateLog("deploy_${runs}_${lines.size}", "[DEPLOY] $message", 50, level == DeployOutputLevel.ERR)
    }

    /** Returns the message for the user; failures are reported the same way, as an ERR line. */
    suspend fun install(context: Context, settings: DeploySettingsSnapshot): String = run("Установка", settings) { session ->
        updateProgress(0.15f, "Определение архитектуры")
        val machine = exec(session, "uname -m").output.trim()
        // "armv7l" matches the startsWith branch; any other name, such as "i686", throws, and
        // [run] reports it as the operation's error.
        val arch = when {
            machine == "x86_64" || machine == "amd64" -> ServerArchitecture.AMD64
            machine == "aarch64" || machine == "arm64" -> ServerArchitecture.ARM64
            machine.startsWith("armv7") -> ServerArchitecture.ARMV7
            else -> error("Архитектура $machine не поддерживается")
        }
        line("Архитектура: ${arch.displayName}", DeployOutputLevel.OK)
        if (settings.dockerInstall) {
            updateProgress(0.3f, "Установка Docker")
            // command -v short-circuits the install script when docker is already on the PATH.
            exec(session, "command -v docker >/dev/null 2>&1 || curl -fsSL https://get.docker.com | sh")
        }
        updateProgress(0.45f, "Загрузка ${arch.assetName}")
        // The app ships the server binary as an asset of the same name.
        val binary = context.assets.open(arch.assetName).use { it.readBytes() }
        // The binary goes in as cat's stdin, so no separate file transfer is needed; the && chain
        // stops at the first failing part.
        exec(session, "mkdir -p $DIR && cat > $DIR/cyberex && chmod 755 $DIR/cyberex", binary)
        updateProgress(0.65f, "Запись настроек")
        // One KEY=value per line; values are inserted as they are, with no quoting.
        val env = "PEER_PORT=${settings.manualPeerPort}\nWEB_PORT=${settings.manualWebPort}\nWEB_LOGIN=${settings.webLogin}\n" +
            "WEB_PASSWORD=${settings.webPassword}\nPASSWORD=${settings.newStaticPassword}\n"
        // umask 077 creates the file with mode 600, readable only by its owner, since it holds the
        // passwords.
        exec(session, "umask 077 && cat > $DIR/cyberex.env", env.toByteArray())
        updateProgress(0.8f, "Запуск сервера")
        if (settings.dockerInstall) {
            // The ';' lets the run go ahead when no old container exists; host networking makes
            // the configured ports the host's own, and the restart policy brings the container
            // back after a reboot.
            exec(session, "docker rm -f cyberex >/dev/null 2>&1; docker run -d --name cyberex --restart unless-stopped --network host " +
                "--env-file $DIR/cyberex.env -v $DIR:$DIR debian:stable-slim $DIR/cyberex")
        } else {
            val unit = "[Unit]\nAfter=network-online.target\n[Service]\nEnvironmentFile=$DIR/cyberex.env\nExecStart=$DIR/cyberex\n" +
                "Restart=always\n[Install]\nWantedBy=multi-user.target\n"
            // The unit text arrives as cat's stdin; restart rather than start so a reinstall picks
            // up the new binary.
            exec(session, "cat > /etc/systemd/system/cyberex.service && systemctl daemon-reload && systemctl enable cyberex && systemctl restart cyberex", unit.toByteArray())
        }
        "Сервер установлен: ${settings.ip}:${settings.manualPeerPort}"
    }

    suspend fun uninstall(settings: DeploySettingsSnapshot): String = run("Удаление", settings) { session ->
        updateProgress(0.5f, "Остановка и удаление сервера")
        // Steps are joined by ';' so each runs even if an earlier one fails, and both the systemd
        // and the Docker setups are removed whichever was used; the exit status checked is that of
        // the final rm.
        exec(session, "systemctl disable --now cyberex 2>/dev/null; rm -f /etc/systemd/system/cyberex.service; " +
            "systemctl daemon-reload 2>/dev/null; docker rm -f cyberex >/dev/null 2>&1; rm -rf $DIR")
        "Сервер удалён с ${settings.ip}"
    }

    /** One deploy at a time: a second request while one runs is refused. */
    private suspend fun run(title: String, settings: DeploySettingsSnapshot, steps: (Session) -> String): String {
        // A refused call returns this text without touching [output], [progress] or the flag.
        if (!deploying.compareAndSet(false, true)) return "Дождитесь завершения текущей операции"
        // Bumped before any line is written, so every line of this operation uses the new number.
        runs++
        output.value = emptyList()
        return try {
            // JSch calls and Thread.sleep block, so they run off the caller's thread.
            withContext(Dispatchers.IO) {
                updateProgress(0.05f, "$title: подключение к ${settings.ip}:${settings.sshPort}")
                val session = connect(settings)
                // Disconnects in finally, so a failing step still closes the session.
                try { steps(session) } finally { session.disconnect() }
            }.also { progress.value = 1f; line(it, DeployOutputLevel.OK) }
        } catch (e: Exception) {
            "$title: ошибка — ${e.message ?: e.javaClass.simpleName}".also { line(it, DeployOutputLevel.ERR) }
        } finally {
            // In finally, so an error does not block later operations.
            deploying.value = false
        }
    }

    private fun connect(settings: DeploySettingsSnapshot): Session {
        val jsch = JSch()
        if (settings.sshKeysMode) {
            // With keys, the identity is built from in-memory bytes; a blank certificate and an
            // empty passphrase are passed as null.
            jsch.addIdentity("deploy", settings.sshPrivateKey.toByteArray(), settings.sshCertificate.ifBlank { null }?.toByteArray(), settings.sshKeyPassphrase.ifEmpty { null }?.toByteArray())
        }
        // A blank login means "root" and a non-numeric port means 22; the IP is trimmed of stray
        // spaces.
        return jsch.getSession(settings.login.ifBlank { "root" }, settings.ip.trim(), settings.sshPort.toIntOrNull() ?: 22).apply {
            if (!settings.sshKeysMode) setPassword(settings.password)
            // The app keeps no known_hosts list, so a server's first key is accepted.
            setConfig("StrictHostKeyChecking", "no")
            // Connect timeout in milliseconds.
            connect(15_000)
        }
    }

    /** Runs [command], feeding [input] as its stdin; a non-zero exit status fails the step. */
    private fun exec(session: Session, command: String, input: ByteArray? = null): SSHExecResult {
        val channel = session.openChannel("exec") as ChannelExec
        val err = ByteArrayOutputStream()
        channel.setCommand(command)
        channel.setErrStream(err)
        if (input != null) channel.setInputStream(input.inputStream())
        val stdout = channel.inputStream
        channel.connect(15_000)
        // readBytes blocks until the remote command closes its stdout.
        val text = stdout.readBytes().decodeToString()
        // The exit status is only meaningful once the channel has closed, so this polls every 20
        // ms until it does.
        while (!channel.isClosed) Thread.sleep(20)
        channel.disconnect()
        // Stdout and stderr are joined rather than interleaved, so error text always follows
        // normal output.
        val result = SSHExecResult((text + err.toString()).trim(), channel.exitStatus)
        result.output.lines().filter(String::isNotBlank).forEach { line(it, DeployOutputLevel.LOG) }
        // check throws IllegalStateException, which [run] catches; e.g. exit 127 gives "команда
        // завершилась с кодом 127".
        check(result.exitStatus == 0) { "команда завершилась с кодом ${result.exitStatus}" }
        return result
    }
}
