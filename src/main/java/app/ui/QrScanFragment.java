/*
 * Scans QR codes with the camera and sends each result on to the next screen. onStart checks the
 * camera permission, asking for it at most once, and startCamera gets the ProcessCameraProvider
 * asynchronously, then continues in a task on the main executor; the camera is released in onStop
 * and onDestroyView. handleScanResult parses the content with ConversationSpec, then looks up a
 * friend account, opens a group invite preview or shows a result fragment in this fragment's
 * container. activeSession keeps one open FriendRequestCenter; it closes the previous one when a
 * new lookup starts, and the current one when the view is destroyed.
 */
package app.ui;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.melnobex.host.R;

import app.chat2.DispatchTask3;
import app.chat2.FriendRequestCenter;
import app.chat2.ImFacade;
import app.chat2.NamedThreadFactory;
import app.chat2.ProtocolException;
import app.dispatch.UserLookupCallback;
import app.auth.User;
import app.chat2.ArgChecks;
import app.spec.ConversationSpec;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class QrScanFragment extends Fragment {
  public PreviewView previewView;
  public View placeholderView;
  public ProgressBar progressBar;
  public TextView statusText;
  public Button retryButton;
  public ProcessCameraProvider cameraProvider;
  public ExecutorService cameraExecutor;
  public QrAnalyzer analyzer;
  /**
   * Both launchers are registered in field initializers, so registration happens during
   * construction, before the fragment is created, as registerForActivityResult requires.
   */
  public final ActivityResultLauncher permissionRequestLauncher =
      registerForActivityResult(new PermissionRequestContract(), new ResultCallback(this, 0));
  /**
   * GetContent delivers the chosen content Uri, or null if none was chosen, to ResultCallback
   * action 1.
   */
  public final ActivityResultLauncher scanImageLauncher = registerForActivityResult(
      new ActivityResultContracts.GetContent(),
      new ResultCallback(this, 1));
  public FriendRequestCenter activeSession;
  /**
   * Cleared by onStart and resumeScanning; canStartCamera refuses a bind while this flag is set.
   */
  public boolean hasStarted;
  /**
   * Makes sure the system permission dialog is shown only once per fragment instance; later starts
   * without the permission show the denied state instead.
   */
  public boolean permissionRequested;

  @Override
  public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_qr_scan, container, false);
  }

  @Override
  public final void onViewCreated(View view, Bundle savedInstanceState) {
    ViewUtils.applyWindowInsetPadding(
        view, R.color.black, R.color.black, false);
    previewView = view.findViewById(R.id.qr_preview);
    placeholderView = view.findViewById(R.id.qr_camera_placeholder);
    progressBar = view.findViewById(R.id.qr_progress);
    statusText = view.findViewById(R.id.qr_status_text);
    retryButton = view.findViewById(R.id.qr_retry_button);
    // A single-thread executor is created for each view and shut down in onDestroyView, so camera
    // work runs on one thread at a time.
    cameraExecutor = Executors.newSingleThreadExecutor(
        new NamedThreadFactory(11));
    view.findViewById(R.id.qr_back_button).setOnClickListener(new PickerClickListener(this, 0));
    // The album and card actions share one listener with action 1.
    PickerClickListener pick = new PickerClickListener(this, 1);
    view.findViewById(R.id.qr_action_album).setOnClickListener(pick);
    view.findViewById(R.id.qr_action_card).setOnClickListener(pick);
    retryButton.setOnClickListener(new PickerClickListener(this, 2));
  }

  @Override
  public final void onStart() {
    super.onStart();
    // Each K starts over: the start flag is cleared, and the analyzer's delivered flag is reset
    // so it scans again.
    hasStarted = false;
    QrAnalyzer callback = analyzer;
    if (callback != null) {
      callback.delivered = false;
    }
    // A granted permission starts the camera; if it has not been asked for yet, the request is
    // made; otherwise the denied state with a retry button is shown.
    if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) startCamera();
    else if (!permissionRequested) {
      permissionRequested = true;
      permissionRequestLauncher.launch(Manifest.permission.CAMERA);
    } else showPermissionDenied();
  }

  @Override
  public final void onStop() {
    // Unbinding on stop releases the camera while the fragment is not visible; the next onStart
    // binds it again.
    if (cameraProvider != null) cameraProvider.unbindAll();
    super.onStop();
  }

  @Override
  public final void onDestroyView() {
    // The field is cleared before close, so nothing later finds a closed session in activeSession.
    FriendRequestCenter session = activeSession;
    activeSession = null;
    if (session != null) session.close();
    if (cameraProvider != null) cameraProvider.unbindAll();
    cameraProvider = null;
    // shutdownNow interrupts running camera tasks. The fields set to null below make later calls
    // to startCamera, resumeScanning and showPermissionDenied return early.
    if (cameraExecutor != null) cameraExecutor.shutdownNow();
    cameraExecutor = null;
    analyzer = null;
    previewView = null;
    placeholderView = null;
    progressBar = null;
    statusText = null;
    retryButton = null;
    super.onDestroyView();
  }

  public final void lookupUser(int containerId, String userId) {
    User account = ImFacade.getSettings();
    // Scanning the signed-in user's own code shows a toast and restarts scanning, with no request
    // sent.
    if (account != null && userId.equals(account.username)) {
      showToast(2131820911);
      resumeScanning();
      return;
    }
    FriendRequestCenter session;
    try {
      // If the session cannot be opened, the error message is shown and scanning resumes.
      session = ImFacade.openFriendRequests();
    } catch (ProtocolException t) {
      showToast(ViewUtils.getErrorMessageRes(t));
      resumeScanning();
      return;
    }
    // The new session is stored before the previous one is closed, so activeSession never holds a
    // closed session.
    FriendRequestCenter previous = activeSession;
    activeSession = session;
    if (previous != null) previous.close();
    View placeholder = placeholderView;
    // A null placeholder means the view is gone, so the progress state is skipped; otherwise the
    // placeholder shows a spinner and status text, and the retry button is hidden.
    if (placeholder != null) {
      placeholder.setVisibility(View.VISIBLE);
      progressBar.setVisibility(View.VISIBLE);
      statusText.setText(2131820910);
      retryButton.setVisibility(View.GONE);
    }
    try {
      session.sendRequest(userId, new UserLookupCallback(this, session, containerId));
    } catch (ProtocolException t) {
      // If sending fails, the field is cleared only if it still holds this session, then the
      // session is closed and scanning resumes.
      if (activeSession == session) activeSession = null;
      session.close();
      showToast(ViewUtils.getErrorMessageRes(t));
      resumeScanning();
    }
  }

  public final void handleScanResult(String content) {
    int containerId = getId();
    // The next screen replaces this fragment in its own container; an id of -1 (View.NO_ID) or 0
    // means there is no container, so a toast is shown and scanning resumes.
    if (containerId == -1 || containerId == 0) {
      showToast(2131820842);
      resumeScanning();
      return;
    }
    ConversationSpec spec = ConversationSpec.parse(content);
    // Kind 0 is a friend account, kind 1 a group invite, kind 2 is shown as "web" and every other
    // kind as "text".
    int kind = ArgChecks.ordinal(spec.type);
    if (kind == 0) {
      try {
        lookupUser(containerId, ConversationSpec.parseFriendAccount(content));
      } catch (ProtocolException t) {
        FragmentManager manager = getParentFragmentManager();
        Fragment fragment = new QrResultFragment();
        Bundle bundle = new Bundle();
        bundle.putString("popo.qr_result.kind", "text");
        bundle.putString("popo.qr_result.value", content);
        fragment.setArguments(bundle);
        FragmentTransaction transaction = ViewUtils.createAnimatedTransaction(manager, false);
        transaction.replace(containerId, fragment, null);
        transaction.commit();
      }
      return;
    }
    if (kind == 1) {
      FragmentManager manager = getParentFragmentManager();
      Fragment fragment = new GroupInvitePreviewFragment();
      Bundle bundle = new Bundle();
      bundle.putString("popo.group-invite.payload", content);
      fragment.setArguments(bundle);
      FragmentTransaction transaction = ViewUtils.createAnimatedTransaction(manager, false);
      transaction.replace(containerId, fragment, null);
      transaction.commit();
      return;
    }
    // Unlike the fallback above, these result kinds show the parsed spec content rather than the
    // raw string.
    String value = spec.content;
    FragmentManager manager = getParentFragmentManager();
    Fragment fragment = new QrResultFragment();
    Bundle bundle = new Bundle();
    bundle.putString("popo.qr_result.kind", kind == 2 ? "web" : "text");
    bundle.putString("popo.qr_result.value", value);
    fragment.setArguments(bundle);
    FragmentTransaction transaction = ViewUtils.createAnimatedTransaction(manager, false);
    transaction.replace(containerId, fragment, null);
    transaction.commit();
  }

  public final void resumeScanning() {
    // Returns when the view is gone or the fragment is detached. Unlike onStart, it never asks for
    // permission again and shows the denied state instead.
    if (placeholderView == null || getContext() == null) return;
    hasStarted = false;
    QrAnalyzer callback = analyzer;
    if (callback != null) {
      callback.delivered = false;
    }
    if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) startCamera();
    else showPermissionDenied();
  }

  public final void showPermissionDenied() {
    if (placeholderView == null) return;
    placeholderView.setVisibility(View.VISIBLE);
    progressBar.setVisibility(View.GONE);
    statusText.setText(R.string.auth_camera_required);
    retryButton.setVisibility(View.VISIBLE);
  }

  public final void startCamera() {
    // Needs the preview and executor set up in onViewCreated; after onDestroyView both are null
    // and this does nothing.
    if (previewView == null || cameraExecutor == null) return;
    View placeholder = placeholderView;
    if (placeholder != null) placeholder.setVisibility(View.GONE);
    Context context = requireContext();
    com.google.common.util.concurrent.ListenableFuture<ProcessCameraProvider> chained = ProcessCameraProvider.getInstance(context);
    // getInstance is asynchronous; the listener runs on the main thread once the provider is
    // ready, and binding continues in the DispatchTask3 task.
    chained.addListener(new DispatchTask3(this, 22, chained), ContextCompat.getMainExecutor(requireContext()));
  }

  public final void showToast(int resId) {
    // A detached fragment has no context, so the toast is skipped.
    if (getContext() != null) Toast.makeText(getContext(), resId, Toast.LENGTH_SHORT).show();
  }

  /**
   * Whether a bind of the camera may go ahead: the fragment is attached with its view, and no
   * scan result has been taken since the last start.
   */
  public final boolean canStartCamera() {
    return isAdded() && getView() != null && !hasStarted;
  }
}
