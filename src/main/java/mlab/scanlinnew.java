/*
 * Runs one raster scan from configuration and streams the measured data back. It reads scan
 * settings from the "algoritmparams.bin" exchange array, opens the JVIO channels and clears the
 * stop and drawdone flags. It then sends the delay parameters and waits for the per-point step
 * table. For each slow-axis line it re-reads the delays and checks the stop flag. It then builds a
 * list of speed words and DAC targets for the line, hands that list and an instruction template to
 * Dxchg2.ExecuteScan, and writes the results out. After the last line it reports done, polls until
 * the stop code arrives, and closes every channel.
 */
package mlab;

public class scanlinnew {

	public static final int pause = 50;

	static int X_POINTS = 50;
	static int Y_POINTS = 50;

	static final int DAC_STEP = 65536; // 2^16

	/**
	 * Integer.MAX_VALUE/2 is 1073741823, plus 1 gives 1073741824 = 2^30, which is 0.5 when 2^31 stands
	 * for 1.0.
	 */
	static final int VAL_0_5 = Integer.MAX_VALUE/2+1; // 0.5 in Q31 fixed point

	static int USTEP_DLY = 400;    // microstepping interval
	static int USTEP_DLYBW = USTEP_DLY*2;

	/**
	 * Line-mode codes compared against the linemode configuration word; Phase also selects which
	 * word the multi-channel template ends with.
	 */
	static int Topography = 0;
	static int OneLine = 11;
	static int Phase = 3;
	static int UAM = 4;
	static int I = 7;

	// BRAMs

	static final int SEM = 3;
	static int M_BASE_K;
	static int M_USTEP;
	static int M_DACX;
	static int M_DACY;

	// ports

	static final int PORT_COS_X = 0+SEM;
	static final int PORT_COS_Y = 1+SEM;
	static final int PORT_COS_Z = 2+SEM;

	static final int PORT_X = 0;
	static final int PORT_Y = 1;
	static final int PORT_Z = 2;
	static final int PORT_H = PORT_Z;

	static final int PORT_PH = 0;
	static final int PORT_ERR = 1;
	static final int PORT_I = 4;

	// JVIO channels

	public static final int CH_STOP = 0;
	public static final int CH_DRAWDONE = 1;
	public static final int CH_DATA_OUT = 2;
	public static final int CH_PARAMS = 3;
	public static final int CH_LINEARSTEPS_IN = 4;

	/**
	 * Value written on the drawdone channel after the last line; stop is the value that ends the
	 * final polling loop.
	 */
	public static final int done = 60;
	public static final int stop = 100;

	public static final int MakeSTOP = 1;

	public static void main(String[] args) {

		int nx=0,ny = 0;
		boolean success = true;

		// BRAM ids are looked up by name once, before any bramRead or bramWrite below uses them.
		M_BASE_K = Simple.bramID("m_BaseK");
		M_USTEP  = Simple.bramID("m_ustep");
		M_DACX   = Simple.bramID("dxchg_X");
		M_DACY   = Simple.bramID("dxchg_Y");

		int conf[]=Simple.xchgGet("algoritmparams.bin");

		int BASE = 4;

		int idx = BASE;

        // Configuration words start at index 4 and are read in a fixed order, so adding a field
        // shifts every later one.
        X_POINTS = conf[idx++];
        Y_POINTS = conf[idx++];
        int horizontal = conf[idx++] ;
        int numchannels = conf[idx++] ;
        int linemode = conf[idx++] ;
        int ustep_dly_cfg = conf[idx++];
		int ustep_dlybw_cfg = conf[idx++];
		int Vscan = (conf[idx++]) << 16;
        int zero_x = -conf[idx++];
        int zero_y = -conf[idx++];
        int zero_z = conf[idx++];


        // linear steps for X followed by the ones for Y
        int stepsbuf[] = new int[X_POINTS + Y_POINTS+1];
        int nxmin = Integer.MAX_VALUE;
        int nxmax = Integer.MIN_VALUE;
        int nymin = Integer.MAX_VALUE;
        int nymax = Integer.MIN_VALUE;

        // With horizontal == 1 the fast axis becomes Y; for example X_POINTS=50 and Y_POINTS=20
        // give row_size=20 and column_num=50.
        int row_size=X_POINTS;
        int column_num=Y_POINTS;
        if( horizontal == 1)  { // Y
        	row_size=Y_POINTS;
            column_num=X_POINTS;
            }


	if ((linemode==OneLine)) {
        // do nothing
       }
      else {
        // Outside OneLine mode, nx and ny start at -zero_z, so after the step sums below they hold
        // the axis span minus zero_z.
        nx -= zero_z;
        ny -= zero_z;
        }

    JVIO jv_stop = new JVIO(CH_STOP,1,1,1,1,0);
	JVIO jv_drawdone = new JVIO(CH_DRAWDONE,1,1,1,1,0);
    JVIO jv_data_out = new JVIO(CH_DATA_OUT,numchannels,X_POINTS*Y_POINTS,0,row_size,0);
    JVIO jv_params = new JVIO(CH_PARAMS,0x02,1,1,1,0);
	JVIO jv_linearsteps = new JVIO(CH_LINEARSTEPS_IN,X_POINTS+Y_POINTS+1,1,0,1,0);
	int stopbuf[]=new int[1];

	stopbuf[0] = 0;
	// Clears the stop flag before scanning, so a MakeSTOP value cannot be read back from the
	// channel before this run starts.
	jv_stop.Write(stopbuf,1,1000);       // initialize, set  stop =0

	jv_stop.Invalidate();                // invalidate
    int buf3[] = new int[1];

    buf3[0] = 0;
    jv_drawdone.Write(buf3,1,1000);      // drawdone = 0

	int[] param_tmp = new int[2];
	int Ustep;
	int USTEP, USTEPBW;
    param_tmp[0] =ustep_dly_cfg;
    param_tmp[1] =ustep_dlybw_cfg;

	// Retries until the write is accepted, then blocks until the step table arrives as one block.
	while(jv_params.Write(param_tmp,1,1000) == 0) {}

          while(jv_linearsteps.Read(stepsbuf,1,-1,false) != 1) {}

          int[] nxbuf = new int[X_POINTS];
          int[] nybuf = new int[Y_POINTS];
          for (int i = 0; i < X_POINTS; i++) {
             // Each step is negated and moved to the upper 16 bits, the same scale as DAC_STEP; a
             // table entry of 3 becomes -196608.
             nxbuf[i] = (-stepsbuf[i] << 16);
             nx += nxbuf[i];}
          for (int j = 0; j < Y_POINTS; j++) {
             nybuf[j] = (-stepsbuf[j+X_POINTS] << 16);
             ny += nybuf[j];}
          int vxi = (zero_x<<16);
          // start from the current DAC positions
          int vx = Simple.bramRead(M_DACX);
          int vy = Simple.bramRead(M_DACY);
          int autofocus = 0;

          USTEP_DLY = param_tmp[0];
          USTEP_DLYBW = param_tmp[1];

          // The speed is 131072/USTEP_DLY in integer division, shifted left by 14. USTEP_DLY=400
          // gives 327, then 5357568. A zero delay throws ArithmeticException.
          USTEP=4096*32/USTEP_DLY;
          USTEP=USTEP<<14;
          Ustep=-DAC_STEP;
          // With Ustep=-65536, delays 400 and 800 give 65536*400/800 = 32768. A USTEP_DLY above
          // 32767 overflows the int product.
          USTEPBW=-Ustep*USTEP_DLY/USTEP_DLYBW; // speed of the return step
          Simple.bramWrite(M_USTEP, USTEP);


          // Two templates: 27 words for a single channel, and 28 words otherwise, whose last word
          // depends on the line mode. Word 2 always holds the template length.
          int outwriteb3d[] = new int[28];
          int outwriteb3dBNC[] = new int[27];

          if (numchannels==0x01) {
          outwriteb3dBNC[0]  = 0xdddd0001; // opcode
          outwriteb3dBNC[1]  = 0x00030002;
          outwriteb3dBNC[2]  = outwriteb3dBNC.length; // instructions count in the template
          outwriteb3dBNC[3]  = 0x800d0000+row_size;
          outwriteb3dBNC[4]  = 0x00140000;
          outwriteb3dBNC[5]  = 0x20000000;
          outwriteb3dBNC[6]  = 0x00000000;
          outwriteb3dBNC[7]  = 0x10000008;

          outwriteb3dBNC[8]  = 0x00140000;
          outwriteb3dBNC[9]  = 0x20000000;
	      outwriteb3dBNC[10] = 0x00000000;
          outwriteb3dBNC[11] = 0x10000008;

          outwriteb3dBNC[12] = 0x80030000;
          outwriteb3dBNC[13]  = 0x00140000;
          outwriteb3dBNC[14]  = 0x20000000;
	      outwriteb3dBNC[15] = 0x00000000;
	      outwriteb3dBNC[16] = 0x10000008;

          outwriteb3dBNC[17] = 0x00000019;
          outwriteb3dBNC[18] = 0x40000031;

          outwriteb3dBNC[19] = 0x800d0000;
          outwriteb3dBNC[20] = 0x00000004;
          outwriteb3dBNC[21] = 0x00000004;
          outwriteb3dBNC[22] = 0x00000003;
          outwriteb3dBNC[23] = 0x00000001;
          outwriteb3dBNC[24] = 0x00000000;
          outwriteb3dBNC[25] = 0x00000001;
          outwriteb3dBNC[26] = 0x00000002;
        }
        else {
	      outwriteb3d[0]  = 0xdddd0001; // opcode
	      outwriteb3d[1]  = 0x00030002;
	      outwriteb3d[2]  = outwriteb3d.length; // instructions count in the template
	      outwriteb3d[3]  = 0x800d0000+row_size;
	      outwriteb3d[4]  = 0x00140000;
	      outwriteb3d[5]  = 0x20000000;
	      outwriteb3d[6]  = 0x00000000;
	      outwriteb3d[7]  = 0x10000008;

	      outwriteb3d[8]  = 0x00140000;
	      outwriteb3d[9]  = 0x20000000;
	      outwriteb3d[10] = 0x00000000;
	      outwriteb3d[11] = 0x10000008;

	      outwriteb3d[12] = 0x80030000;
	      outwriteb3d[13]  = 0x00140000;
	      outwriteb3d[14]  = 0x20000000;
	      outwriteb3d[15] = 0x00000000;
	      outwriteb3d[16] = 0x10000008;

	      outwriteb3d[17] = 0x00000019;
	      outwriteb3d[18] = 0x40000031;

	      outwriteb3d[19] = 0x800d0000;
	      outwriteb3d[20] = 0x00000004;
	      outwriteb3d[21] = 0x00000004;
	      outwriteb3d[22] = 0x00000003;
	      outwriteb3d[23] = 0x00000001;
	      outwriteb3d[24] = 0x00000000;
	      outwriteb3d[25] = 0x00000002;
	      outwriteb3d[26] = 0x00000002;

	// channel selected by the line mode
	if (linemode==Topography)
	   outwriteb3d[27] = 0x00000005; // TOPO
	if (linemode==Phase)
	   outwriteb3d[27] = 0x00000000; // PHASE
	if (linemode==UAM)
	   outwriteb3d[27] = 0x00000001; // UAM
	if (linemode==I)
	   outwriteb3d[27] = 0x00000004; // I current
	    }


           // per step: two speed words followed by the Y and X targets
           int[] images = new int[4*(row_size+2)];

	  int[] tempbuf = new int[row_size*numchannels];

	  int fastscan_index = 0;
	  int slowscan_index = 0;


           // n counts down to 1, and the n == 1 pass replaces the slow step with a move back
           // toward the start.
           for (int n = column_num; n  > 0; n--) { //vertical
                  int stepcount=0;

          // The delays are re-read before every line, so the fast and return speeds can change
          // during a scan.
          while (jv_params.Read(param_tmp,1,200,true) == 0) {}  // wait until the parameters are received
          USTEP_DLY = param_tmp[0];
          USTEP_DLYBW = param_tmp[1];

          USTEP=4096*32/USTEP_DLY;
          USTEP=USTEP<<14;
          USTEPBW=-Ustep*USTEP_DLY/USTEP_DLYBW;

          Simple.bramWrite(M_USTEP, USTEP);

		  // A MakeSTOP value ends the scan before this line is executed, skipping straight to the
		  // done signal.
		  while(jv_stop.Read(stopbuf,1,300,true) == 0) {}
		  if ( stopbuf[0] == MakeSTOP ) {
                    break;
                  }

                int lineindex=0;
                // Only the fast-axis coordinate advances, by the precomputed step. The speed word
                // pair puts Ustep on the moving axis and 0 on the other.
                for (int m = 0; m < row_size; m++) { // fastscan
                    if (horizontal == 0) {
                       vx += nxbuf[m];
                       stepcount++;
                       images[lineindex++] = 0;
                       images[lineindex++] = Ustep;
                       }
                       else{
                       vy += nybuf[m];
                       stepcount++;
                       images[lineindex++] = Ustep;
                       images[lineindex++] =0;
                       }

                    images[lineindex++] = vy;
		    images[lineindex++] = vx;
                    }
                // return step
                if (horizontal == 0) {
                // Subtracting the accumulated span moves the fast axis back, and USTEPBW sets the
                // return speed.
                vx -= nx;
                images[lineindex++] = 0;
		    images[lineindex++] = USTEPBW;
		    }
		    else {
                vy -= ny;
                images[lineindex++] = USTEPBW;
                images[lineindex++] = 0;
		    }

                images[lineindex++] = vy;
		images[lineindex++] = vx;
                // slow step
                if ( n > 1) {
			if (horizontal == 0) {
                       	 if((linemode!=OneLine)) {
			          vy += nybuf[Y_POINTS-n];
			       } // skip this readings but make step
                       	 fastscan_index++;
                       	 images[lineindex++] = Ustep;
		       	 images[lineindex++] = 0;
		      }
		      else {
			 if((linemode!=OneLine)) {
			    vx += nxbuf[X_POINTS-n];
			 } // skip this readings but make step
			 fastscan_index++;
			 images[lineindex++] = 0;
		         images[lineindex++] = Ustep;
		      }
                  }
                  else {
		      // On the last line the slow axis is pulled back by its total span, and the final
		      // table step is added back.
		      if (horizontal == 0) {
                         if((linemode!=OneLine)) {
                     	    vy -= ny;
                     	    vy += nybuf[column_num-1];
                     	 }  // compensate the nonlinearity that continuous to pile

		         images[lineindex++] = USTEPBW;
                         images[lineindex++] = 0;
		      }
		    else {
                      if((linemode!=OneLine)) {
                     	 vx -= nx;
                     	 vx += nxbuf[column_num-1];
                      } // compensate the nonlinearity that continuous to pile

                      images[lineindex++] = 0;
                      images[lineindex++] = USTEPBW;
		      }
		  }

                // Update Y position
                  images[lineindex++] = vy;
		  images[lineindex++] = vx;

		  // A single channel uses the 27-word template; any other count uses the 28-word one.
		  if (numchannels == 0x1)  {
	             Dxchg2.ExecuteScan(images, tempbuf, outwriteb3dBNC,1);
		     }
		  else
	             Dxchg2.ExecuteScan(images, tempbuf,outwriteb3d,1);
		  int point = 0;

		 // WriteEx may accept only part of the line, so the offset advances by the returned count
		 // until row_size words have gone out.
		 while(point != row_size)
                  {
			int delta = jv_data_out.WriteEx(tempbuf,point,row_size-point,1000);
			point += delta;
                 }
                 jv_data_out.Invalidate();
        }

        // Retries until the done value is accepted on the drawdone channel.
        buf3[0] = done;
		while (jv_drawdone.Write(buf3,1,300) == 0) {}
        jv_drawdone.Invalidate();
        Simple.Sleep(1000);

		// keep running until "stop" is received

		int point = 0;
		int cycles = 0;

        // Polls once per read until the stop code 100 arrives. A MakeSTOP value alone does not end
        // this loop.
        while(stopbuf[0] != stop)
        {
        	jv_stop.Read(stopbuf,1,1000,false);
        	cycles++;
        }
        // The channels are closed only after the stop code has been received.
        jv_params.Close();
        jv_drawdone.Close();
        jv_data_out.Close();
        jv_stop.Close();
        jv_linearsteps.Close();
    }
}
