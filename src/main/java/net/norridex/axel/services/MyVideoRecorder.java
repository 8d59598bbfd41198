/*
 * Wraps one Android MediaRecorder in a lazily created singleton and drives it through its setup,
 * record and teardown steps. A caller obtains the instance, calls open to create the recorder, may
 * attach a camera and preview surface, then calls setRecorderParams, start and stop, and finally
 * close. setRecorderParams either applies a CamcorderProfile chosen by setCamcorderProfile or sets
 * each encoding value by hand through its ten-argument overload. Along the way a status text is
 * built from profile labels and failure notes and returned to the caller, so most setup errors are
 * reported as text instead of thrown.
 */
package net.norridex.axel.services;

import android.annotation.SuppressLint;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Build;
import android.view.Surface;

import java.io.File;
import java.io.IOException;

@SuppressLint("NewApi")
public class MyVideoRecorder {

	/**
	 * Static, so every user of the class shares one recorder; it is null before open and after
	 * close, and every method except open and close dereferences it.
	 */
	private static MediaRecorder mRecorder;
	private static MyVideoRecorder instance;
	private CamcorderProfile mCamcorderProfile;
	/**
	 * Holds status text, not only errors: profile labels such as "quality 720p (1280*720)" are
	 * appended here alongside failure notes.
	 */
	private String setRecorderParamsError;
 
	
	private MyVideoRecorder() {
		setRecorderParamsError = "";
		mCamcorderProfile = null;
	}
	
	/**
	 * Creates the instance on first call and returns that same object on each later call.
	 */
	public static MyVideoRecorder getInstanse() {
		if (instance == null) {
			instance = new MyVideoRecorder();
		}
		return instance;
	}
	
	public void open() {
		// Replaces any recorder already held without releasing it, so close should come first when
		// reopening.
		mRecorder = new MediaRecorder();
	}
	
	public void close() {
		if (mRecorder != null) {
			// Nulling after release makes a repeated close a no-op.
			mRecorder.release();
			mRecorder = null;
		}
	}
	
	public void start(File savedir, String filename)  throws IllegalStateException, IOException, RuntimeException {
		// The path is built by joining the directory's absolute path and the file name with "/";
		// MediaRecorder needs the output file before prepare, and prepare before start.
		mRecorder.setOutputFile(savedir.getAbsolutePath() + "/" + filename);
		mRecorder.prepare();
		mRecorder.start();
	}
	
	public void stop() throws IllegalStateException, RuntimeException {
        mRecorder.stop();
        // reset returns the recorder to its initial state, so the next recording needs
        // setRecorderParams again, because the audio and video sources are cleared too.
        mRecorder.reset();
	}
	
	public void setPreview(Surface surface) {
		mRecorder.setPreviewDisplay(surface);
	}

	public void setCamera(Camera camera) {
		mRecorder.setCamera(camera);
	}
	
	/**
	 * Maps quality 1 to 7 onto high, low, 1080p, 720p, 480p, CIF and QCIF profiles, and any other
	 * value onto high; appends a label and the frame size to the status text and returns the
	 * profile, or null if lookup failed.
	 */
	public CamcorderProfile setCamcorderProfile(int quality) {
		
		// This local hides the field of the same name; the field is assigned only by the caller.
		CamcorderProfile mCamcorderProfile = null;
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) { // API 11 and later: check that the profile exists
            try {
                switch (quality) { 
		        case 1:
		            // Each case checks hasProfile first so a missing profile ends in the catch
		            // below with the result still null, not in a bad get call.
		            if (!CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_HIGH)) {
		                throw new Exception("no quality_high profile");
		            }
		            mCamcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
		        	setRecorderParamsError += "highest quality";
		            break;
		        case 2:
		            if (!CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_LOW)) {
		            	throw new Exception("no quality_low profile");
		            }
		            mCamcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_LOW);
		            setRecorderParamsError += "lowest quality";
		            break;
		        case 3:
		        	 if (!CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_1080P)) {
		 	            throw new Exception("no quality_1080p profile");
		 	        }
		        	mCamcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_1080P);
		        	setRecorderParamsError += "quality 1080p";
		        	break;
		        case 4:
		        	 if (!CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_720P)) {
		  	            throw new Exception("no quality_720p profile");
		  	        }
		         	mCamcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_720P);
		         	setRecorderParamsError += "quality 720p";
		        	break;
		        case 5:
		        	 if (!CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_480P)) {
		  	            throw new Exception("no quality_480p profile");
		  	        }
		         	mCamcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_480P);
		         	setRecorderParamsError += "quality 480p";
		        	break;
		        case 6:
		        	 if (!CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_CIF)) {
		  	            throw new Exception("no quality_cif profile");
		  	        }
		         	mCamcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_CIF);
		         	setRecorderParamsError += "quality cif";
		        	break;
		        case 7:
		        	 if (!CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_QCIF)) {
		  	            throw new Exception("no quality_qcif profile");
		  	        }
		         	mCamcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_QCIF);
		         	setRecorderParamsError += "quality qcif";
		        	break;
		        default:
		        	if (!CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_HIGH)) {
	 	                throw new Exception("no quality_high profile");
	 	            }
		        	mCamcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
		            setRecorderParamsError += "highest quality";
		            break;
		        }
            } catch (Exception e) {
            	// A thrown lookup leaves the result null and adds no label to the status text.
            	e.printStackTrace();
			}
        } else { // older APIs: only high and low profiles
        	try {
                // Without hasProfile, only high and low are offered; every other value falls to
                // high.
                switch (quality) {
		        case 1:
		            mCamcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
		            setRecorderParamsError += "highest quality";
		            break;
		        case 2:
		            mCamcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_LOW);
		            setRecorderParamsError += "lowest quality";
		            break;
		        default:
		            mCamcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
		            setRecorderParamsError += "highest quality";
		            break;
                }
            } catch (Exception e) {
            	e.printStackTrace();
            }
        }
        
        // For example, quality 4 with a profile reporting 1280 by 720 makes the text end in
        // "quality 720p (1280*720)" followed by a newline.
        setRecorderParamsError +=" ("+mCamcorderProfile.videoFrameWidth+"*"+mCamcorderProfile.videoFrameHeight+")\n";
        
        return mCamcorderProfile;
	}
	
	/**
	 * Resets the status text, sets the default audio and video sources, then uses a profile when
	 * the API is 8 or later and isCustomFormat is false, or else sets each value by hand; returns
	 * the collected status ending in "Recorder parameters are set".
	 */
	public String setRecorderParams(int videoBitRate, int audioBitRate,
			int audioSamplingRate, int audioChannels, int videoFrameRate,
			int videoWidth, int videoHeight, long maxDur, long maxFileSize,
			boolean isCustomFormat, int quality, int videoEncoder,
			int audioEncoder, int outputFormat) {
		
		// Clearing first means the returned text covers this call only, including labels added by
		// setCamcorderProfile.
		setRecorderParamsError = "";
		
		// set audio source
		try {
			// Sources must be set before the output format or profile, so this step comes first on
			// both paths.
			mRecorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
		} catch (Exception e) {
			e.printStackTrace();
			setRecorderParamsError += "set audio source failed\n";
		}

		// set video source
		try {
			mRecorder.setVideoSource(MediaRecorder.VideoSource.DEFAULT);
		} catch (Exception e) {
			e.printStackTrace();
			setRecorderParamsError += "set video source failed\n";
		}
		
		if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) && (!isCustomFormat)) {
			// MR uses CamcorderProfile for android 2.2 and later
			try {		  
				mCamcorderProfile = setCamcorderProfile(quality);
		
				if (mCamcorderProfile == null) {
					throw new Exception("set camcorder profile failed");
				}
				
				if (mCamcorderProfile != null) {
					// A zero argument keeps the profile's own format or codec; any other value
					// overrides it before setProfile.
					if (outputFormat != 0) {
						mCamcorderProfile.fileFormat = outputFormat;
					}
					if (videoEncoder != 0) {
						mCamcorderProfile.videoCodec = videoEncoder;
					}
					if (audioEncoder != 0) {
						mCamcorderProfile.audioCodec = audioEncoder;
					}
					mRecorder.setProfile(mCamcorderProfile);
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Any failure on the profile path, including a null profile, falls back to the
				// ten-argument overload, whose notes are appended here.
				setRecorderParamsError += setRecorderParams(videoBitRate,
						audioBitRate, audioSamplingRate, audioChannels,
						videoFrameRate, videoWidth, videoHeight, videoEncoder,
						audioEncoder, outputFormat);
			}
		} else {
			// old school set every recorder parameter		
			setRecorderParamsError += setRecorderParams(videoBitRate, audioBitRate,
					audioSamplingRate, audioChannels, videoFrameRate,
					videoWidth, videoHeight, videoEncoder, audioEncoder, outputFormat);
			
		}
		// This line is always appended, whatever failed above.
		setRecorderParamsError += "Recorder parameters are set";
		return setRecorderParamsError;
	}
	
	/**
	 * Sets output format, bit rates, sampling rate, channels, size, frame rate and both encoders,
	 * each in its own try so one rejected value does not stop the rest; returns the notes
	 * collected, including a "custom quality" size line on success.
	 */
	public String setRecorderParams(int videoBitRate, int audioBitRate, int audioSamplingRate,
			int audioChannels, int videoFrameRate, int videoWidth, int videoHeight,
			int videoEncoder, int audioEncoder, int outputFormat) {
		
		String error = "";
		
		// set format of the output file
		try {
			// The output format goes before the encoders because MediaRecorder expects that order.
			mRecorder.setOutputFormat(outputFormat);
		} catch (Exception e) {
			e.printStackTrace();
			error += "set output format failed\n";
		}

		// set encoding bit rates, sampling rate and channels
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			try {
				mRecorder.setVideoEncodingBitRate(videoBitRate);
			} catch (Exception e) {
				e.printStackTrace();
				error += "set video encoding bit rate failed\n";
			}
			try {
				mRecorder.setAudioEncodingBitRate(audioBitRate);
			} catch (Exception e) {
				e.printStackTrace();
				error += "set audio encoding bit rate failed\n";
			}
			try {
				mRecorder.setAudioSamplingRate(audioSamplingRate);
			} catch (Exception e) {
				e.printStackTrace();
				error += "set audio sampling rate failed\n";
			}
			try {
				mRecorder.setAudioChannels(audioChannels);
			} catch (Exception e) {
				e.printStackTrace();
				error += "set audio channels failed\n";
			}
		}
		
		// set video size
		try {		
			mRecorder.setVideoSize(videoWidth, videoHeight);
			error += "custom quality ("+videoWidth+"*"+videoHeight+")\n";
		} catch (Exception e) {
			e.printStackTrace();
			error += "set video size failed\n";
		}
		
		// set video frame rate
		try {		
			mRecorder.setVideoFrameRate(videoFrameRate);
		} catch (Exception e) {
			e.printStackTrace();
			error += "set video frame rate failed\n";
		}
		
		// set video encoder
		try {
			mRecorder.setVideoEncoder(videoEncoder);
		}  catch (Exception e) {
			e.printStackTrace();
			error += "set video encoder failed\n";
		}
		
		// set audio encoder
		try {
			mRecorder.setAudioEncoder(audioEncoder);
		}  catch (Exception e) {
			e.printStackTrace();
			error += "set audio encoder failed\n";
		}
		return error;
	}
	
}
