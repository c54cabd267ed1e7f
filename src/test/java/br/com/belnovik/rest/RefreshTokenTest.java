/*
 * Calls RefreshToken's private tentarAtualizarToken through reflection instead of waiting for the
 * schedule, and checks three things: a new token replaces the old one, five SEVERE log records and
 * the old token kept when every try fails, and daemon threads only among those refreshToken
 * starts.
 */
package br.com.belnovik.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import br.com.belnovik.rest.scheduler.RefreshToken;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import noovapi.NoovApiStub;

import org.apache.commons.lang3.StringUtils;
import org.junit.Test;

/**
 * A tentativa de renovação do RefreshToken, chamada direto, pois o período é de 25 minutos.
 */
public class RefreshTokenTest {

	@Test
	public void renovaOToken() throws Exception {
		AppNoovClient app = AppNoovClient.getInstance(ApiDeTeste.url(), NoovApiStub.API_KEY, NoovApiStub.API_SECRET,
				NoovApiStub.APP_NAME, NoovApiStub.APP_DEV_EMAIL, false);
		// A known old value shows that the attempt stored the token from the server in its place.
		app.setAuthToken("anterior");
		tentarAtualizarToken(app);
		assertFalse(StringUtils.isBlank(app.getAuthTokenOld()));
		assertNotEquals("anterior", app.getAuthTokenOld());
	}

	@Test
	public void fazCincoTentativasEDevolveOTokenAnteriorQuandoTodasFalham() throws Exception {
		// Sob /eco o stand-in responde o timestamp sem o campo "timestamp", e a renovação lança.
		Noov noov = Noov.getInstance(ApiDeTeste.url() + "/eco", NoovApiStub.API_KEY, NoovApiStub.API_SECRET,
				NoovApiStub.APP_NAME, NoovApiStub.APP_DEV_EMAIL);
		// Counts SEVERE records on the logger named after RefreshToken's simple name; five failed
		// tries are expected to log one each.
		AtomicInteger falhas = new AtomicInteger();
		Logger.getLogger(RefreshToken.class.getSimpleName()).addHandler(new Handler() {
			@Override
			public void publish(LogRecord registro) {
				if (registro.getLevel() == Level.SEVERE) {
					falhas.incrementAndGet();
				}
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		});
		noov.setAuthToken("anterior");
		tentarAtualizarToken(noov);
		assertEquals(5, falhas.get());
		assertEquals("anterior", noov.getAuthTokenOld());
	}

	@Test
	public void aRenovacaoAgendadaNaoImpedeOEncerramentoDaAplicacao() throws Exception {
		AppNoovClient app = AppNoovClient.getInstance(ApiDeTeste.url(), NoovApiStub.API_KEY, NoovApiStub.API_SECRET,
				NoovApiStub.APP_NAME, NoovApiStub.APP_DEV_EMAIL, false);
		// Threads alive before are removed from those alive after, leaving the ones refreshToken
		// started; each must be a daemon, since daemon threads do not keep the JVM running.
		Set<Thread> anteriores = Thread.getAllStackTraces().keySet();
		new RefreshToken(app).refreshToken();
		Set<Thread> novas = new HashSet<>(Thread.getAllStackTraces().keySet());
		novas.removeAll(anteriores);
		assertFalse(novas.isEmpty());
		for (Thread thread : novas) {
			assertTrue(thread.getName(), thread.isDaemon());
		}
	}

	private static void tentarAtualizarToken(NoovClient cliente) throws Exception {
		// The method is private, so setAccessible is needed before invoke.
		Method tentativa = RefreshToken.class.getDeclaredMethod("tentarAtualizarToken");
		tentativa.setAccessible(true);
		tentativa.invoke(new RefreshToken(cliente));
	}

}
