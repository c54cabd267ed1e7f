/*
 * Renews the client's authentication token on one daemon thread. refreshToken schedules a task
 * that first runs 25 minutes after the call and then every 25 minutes. Each run calls
 * atualizarAuthToken up to five times. After each failure it waits one second and puts back the
 * token value read through getAuthTokenOld before the attempts began.
 */
package br.com.belnovik.rest.scheduler;

import br.com.belnovik.rest.NoovClient;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RefreshToken {

	private static final Logger LOGGER = Logger.getLogger(RefreshToken.class.getSimpleName());
	private static final int UM_SEGUNDO = 1000;
	private static final int DELAY_INICIAL = 25;
	private static final int PERIODO = 25;
	private static final int NUMERO_MAXIMO_TENTATIVAS = 5;

	// Thread daemon, para não impedir o encerramento da aplicação.
	private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1, tarefa -> {
		Thread thread = Executors.defaultThreadFactory().newThread(tarefa);
		thread.setDaemon(true);
		return thread;
	});

	private NoovClient noovClient;

	public RefreshToken(NoovClient noovClient) {
		this.noovClient = noovClient;
	}

	public void refreshToken() {
		Runnable tarefaAtualizacao = getTarefaAtualizacao();

		// At a fixed rate, a run that overruns its period delays the next run instead of
		// overlapping it. Each call to this method adds another task on the same single thread.
		scheduler.scheduleAtFixedRate(tarefaAtualizacao, DELAY_INICIAL, PERIODO, TimeUnit.MINUTES);
	}

	private Runnable getTarefaAtualizacao() {
		return new Runnable() {
			@Override
			public void run() {
				LOGGER.log(Level.INFO, "Atualizando token de autenticação automaticamente...");
				tentarAtualizarToken();
			}
		};
	}

	private void tentarAtualizarToken() {
		// The value captured here is used for every restore in this run.
		String authTokenAnterior = noovClient.getAuthTokenOld();
		int tentativas = 0;
		boolean tokenDesatualizado = true;

		do {
			try {
				noovClient.atualizarAuthToken();
				tokenDesatualizado = false;

				LOGGER.log(Level.INFO, "Token atualizado.");
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Erro ao atualizar o TOKEN de autenticação.", e);
				// A failed attempt restores the captured token before the next try, so the client
				// keeps a usable value while retrying.
				noovClient.setAuthToken(authTokenAnterior);

				dormir();
			}
		} while (++tentativas < NUMERO_MAXIMO_TENTATIVAS && tokenDesatualizado);

		if (tokenDesatualizado) {
			noovClient.setAuthToken(authTokenAnterior);
		}
	}

	private void dormir() {
		try {
			Thread.sleep(UM_SEGUNDO);
		} catch (InterruptedException e) {
			// An interrupted sleep only shortens the pause, and the retry loop carries on.
			LOGGER.log(Level.SEVERE, "Thread interrompida mas continuará a trabalhar normalmente.", e);
		}
	}

}
