package app.pool;

import app.asset.BitmapFont;
import app.asset.Model;
import app.asset.Sprite;
import app.asset.SegmentCache;
import app.asset.Matrix;
import app.asset.Panel;
import app.asset.Solver;
import app.asset.Painter;
import app.asset.Label;
import app.asset.Vector3;
import app.asset.SoftwareRenderer;
import app.asset.SpriteFrame;
import app.asset.Material;

public class PoolGame extends SoftwareRenderer
{
    private static final int MAX_BALL_COUNT = 15;
    private static final int EIGHT_BALL_ID = MAX_BALL_COUNT >> 1;

    private static final int GAME_EIGHT_BALL = 0;
    private static final int GAME_PRACTICE = 1;
    private static final int GAME_STRAIGHT = 2;
    private static final int GAME_NINE_BALL = 3;

    boolean lowBallFoul;
    boolean firstHitChecked;//did we check the first ball hit for the nine ball rule yet?
    int firstBall;//lowest ball still on the table in nine ball
    int activeBall;
    PoolTable[] balls;//array of balls
    int bestCost;
    boolean inHand;
    Painter cue;//mesh for cue
    int cueAngle;
    PoolTable cueBall;//object to represent cue ball
    int cameraDistance;//distance of cam from the look-at point
    int lastPortraitTime;
    int gameType;
    int targetAngle;
    char lastKey;
    int keyTime;
    int attempts;
    int opponentLevel;
    SegmentCache resources;//static game resources, stored in BIN format
    Panel menu;
    boolean menuOpen;//menu is shown in big mode
    Painter portrait;
    int portraitImage = 32;
    Solver physics;
    byte[] saveData;
    boolean playerTurn;//is it the human player?
    boolean turnChange;//does the current player keep the turn?
    boolean breakShot;//are we breaking? (all balls are racked)
    boolean eightSunk;//did we sink the 8 ball?
    boolean foul;
    boolean stripes;
    boolean solids;
    int pocketedMask;
    Label message;
    boolean interrupted;
    Label playerOneInfo;//info to display on player scores
    Label playerTwoInfo;//info to display on player scores
    int ballDiff;// difference of ball counts, negative on computer win
    int prevBallDiff;
    SpriteFrame shadowModel;//mesh for our shadow
    int spinSide, spinVert;
    int spinX, spinY;
    boolean gameStarted;
    SoftwareRenderer scene;

    private final void selectBall( int dir ) {
        PoolTable ball;
        do {
            activeBall += dir;
            if( activeBall < 0 )
                activeBall = MAX_BALL_COUNT - 1;
            else if( activeBall >= MAX_BALL_COUNT )
                activeBall = 0;
            ball = balls[activeBall];
        } while( !ball.isAttached() );
        int ax = ball.posX, az = ball.posZ;
        setAimAngle( cueAngleTo( cueBall, ax, az ) );
        showMessage( "Ball ", activeBall + 1 );
        if( !inHand ) {
            yaw = cueAngle;
            focusCueBall();
        }
    }
    
    private final int cueAngleTo( Painter ball, int ax, int az )
    {
        return angleOf( ax - ball.posX, az - ball.posZ );
    }

    private final void placeCueBall()
    {
        showMessage( "Ball In Hand" );
        hideMenu();
        resetAim();
        cue.drop();
        PoolTable cb = cueBall;
        
        while( isActive() ) {
            updateViewport();
            char key = nextChar();
            if( dragX != 0 || dragY != 0 ) {
                pointerX += dragX;
                pointerY += dragY;
                dragX = 0;
                dragY = 0;
                Vector3 p = touchToTable();
                cb.posX = p.x;
                cb.posZ = p.z;
            }
            if( key == '\u0005' && (pointerX != 0 || pointerY != 0) ) {
                Vector3 p = touchToTable();
                cb.posX = p.x;
                cb.posZ = p.z;
            }
            if( isPressedOrHeld( key, '\u0001' ) || isPressedOrHeld( key, '4' ) ) {
                cb.posX -= 32768;
            } else if( isPressedOrHeld( key, '\u0002' ) || isPressedOrHeld( key, '6' ) ) {
                cb.posX += 32768;
            }

            if( isPressedOrHeld( key, '\u0003' ) || isPressedOrHeld( key, '2' ) ) {
                cb.posZ += 32768;
            } else if( isPressedOrHeld( key, '\u0004' ) || isPressedOrHeld( key, '8' ) ) {
                cb.posZ -= 32768;
            }
            if( cb.posX < -749568 ) {
                cb.posX = -749568;
            } else if( cb.posX > 749568 ) {
                cb.posX = 749568;
            }
            // behind the head string unless the rules allow the whole table
            int max = -786432;
            if( (gameType == GAME_PRACTICE || gameType == GAME_NINE_BALL) && !breakShot ) {
                max = 1536000;
            }
            if( cb.posZ > max ) {
                cb.posZ = max;
            } else if( cb.posZ < -1536000 ) {
                cb.posZ = -1536000;
            }
            placeBall( cb, cb.posX, cb.posZ );

            if( key == '\u0005' || key == '\u0006' || key == '\b' || key == '\n' ||
                    key == ' ' || key == '0' || key == '5' || key == '*' ) {
                break;
            }

            if( cb.isAttached() ) {
                cb.drop();
                cb.setBounds( 0, 0, 0, 0 );
            } else {
                appendChild( cb );
            }
            drawFrame();
            waitFrame( 62 );
        }
        message.drop();
        if( !cb.isAttached() ) {
            appendChild( cb );
        }
        chooseTarget();
        cue.setPosition( cb.posX, 45056, cb.posZ );
        rotateAim( 0 );
        appendChild( cue );
        yaw = cueAngle;
        zoomToCueBall();
        flush();
        layoutMenu();
    }

    // index of a ball touching the given point, or -1
    private final int ballAt( PoolTable skip, int ax, int az ) {
        for( int i = 0; i < MAX_BALL_COUNT; i++ ) {
            PoolTable other = balls[i];
            if( other != skip && other.isAttached() ) {
                int dx = other.posX - ax;
                int dz = other.posZ - az;
                if( mulFixed( dx, dx ) + mulFixed( dz, dz ) < 165888 ) {
                    return i;
                }
            }
        }
        return -1;
    }

    private final void placeBall( PoolTable ball, int ax, int az ) {
        ball.setVelocity( 0, 0, 0 );
        for( ; ballAt( ball, ax, az ) != -1; az += 32768 ) {
        }
        if( az > 1536000 ) {
            az = 1536000;
        }
        ball.setPosition( ax, 45056, az );
    }

    // picks the ball and pocket to aim at, returns the ball index or -1
    private final int chooseTarget() {
        int first = 0;
        int last = MAX_BALL_COUNT;
        if( gameType == GAME_EIGHT_BALL ) {
            if( stripes ) {
                if( playerTurn ) {
                    first = 8;
                    last = MAX_BALL_COUNT;
                } else {
                    first = 0;
                    last = EIGHT_BALL_ID;
                }
            } else if( solids ) {
                if( playerTurn ) {
                    first = 0;
                    last = EIGHT_BALL_ID;
                } else {
                    first = 8;
                    last = MAX_BALL_COUNT;
                }
            }
            int i;
            for( i = first; i < last && !balls[i].isAttached(); i++ ) {
            }
            if( i == last ) {
                first = EIGHT_BALL_ID;
                last = EIGHT_BALL_ID + 1;
            }
        } else if( gameType == GAME_NINE_BALL ) {
            first = firstBall;
            last = first + 1;
        }
        int pocket = -1;
        int best = -1;
        int targetX = 0;
        int targetZ = 0;
        int lowest = Integer.MAX_VALUE;
        int bestSimCost = Integer.MAX_VALUE;
        for( int b = first; b < last; b++ ) {
            PoolTable ball = balls[b];
            if( ball.isAttached() ) {
                if( lowest == Integer.MAX_VALUE ) {
                    lowest = 2147483646;
                    best = b;
                    targetX = ball.posX;
                    targetZ = ball.posZ;
                    if( opponentLevel == 0 && ballDiff < 0 && gameType != GAME_NINE_BALL && nextRandom() < 16384 ) {
                        break;
                    }
                }
                for( int side = 0; side < 6; side++ ) {
                    int cost = pocketDistance( ball, side );
                    if( cost != Integer.MAX_VALUE ) {
                        int ax = ball.posX;
                        int az = ball.posZ;
                        if( !playerTurn ) {
                            int angle = targetAngle + 16384;
                            if( !playerTurn && opponentLevel < 3 && ballDiff <= -opponentLevel ) {
                                // weaker opponents miss a little
                                int error = (3 - opponentLevel) * 4 * 91;
                                if( gameType == GAME_NINE_BALL ) {
                                    error >>= 1;
                                }
                                angle += randomRange( -error, error );
                            }
                            ax += mulFixed( 73728, sine( angle ) );
                            az += mulFixed( 73728, cosine( angle ) );
                        }
                        if( pathClear( cueBall, ball, ax, az ) ) {
                            int shotAngle = cueAngleTo( cueBall, ax, az );
                            int cut = targetAngle - shotAngle & 0x7fff;
                            if( cut > 16384 ) {
                                cut = 32768 - cut;
                            }
                            if( cut > 4095 ) {
                                cost += 393216;
                            }
                            if( cut < 5460 ) {
                                int total = cost + Vector3.approxMagnitude( cueBall.posX - ax, 0, cueBall.posZ - az );
                                if( !playerTurn ) {
                                    int simulated = estimateShotCost( ax, az, total );
                                    if( simulated == Integer.MAX_VALUE && gameType == GAME_NINE_BALL ) {
                                        spinSide = 1;
                                        simulated = estimateShotCost( ax, az, total );
                                        if( simulated != Integer.MAX_VALUE && simulated < bestSimCost ) {
                                            spinSide = 1;
                                        }
                                    }
                                    if( simulated < total ) {
                                        if( simulated < bestSimCost ) {
                                            lowest = total + 1;
                                            bestSimCost = simulated;
                                        }
                                    } else {
                                        total = simulated;
                                    }
                                }
                                if( total < lowest ) {
                                    lowest = total;
                                    pocket = side;
                                    best = b;
                                    targetX = ax;
                                    targetZ = az;
                                }
                            }
                        }
                    }
                }
            }
        }
        activeBall = best;
        if( best != -1 ) {
            if( lowest >= 2147483646 ) {
                lowest = randomRange( 1638400, 2621440 );
                if( !playerTurn && gameType == GAME_NINE_BALL ) {
                    PoolTable ball = balls[best];
                    int ax = ball.posX;
                    int az = ball.posZ;
                    if( !pathClear( cueBall, ball, ax, az ) ) {
                        // try a bank off the side rail
                        int bankX;
                        if( ax > 0 ) {
                            bankX = 749568 + (749568 - ax);
                        } else {
                            bankX = -749568 - (749568 + ax);
                        }
                        int bankZ = az;
                        if( pathClear( cueBall, ball, bankX, bankZ ) && estimateShotCost( bankX, bankZ, lowest ) != Integer.MAX_VALUE ) {
                            targetX = bankX;
                            targetZ = bankZ;
                        } else {
                            // try a bank off the end rail
                            int endZ;
                            if( az > 0 ) {
                                endZ = 1536000 + (1536000 - az);
                            } else {
                                endZ = -1536000 - (1536000 + az);
                            }
                            int endX = ax;
                            if( pathClear( cueBall, ball, endX, endZ ) && estimateShotCost( endX, endZ, lowest ) != Integer.MAX_VALUE ) {
                                targetX = endX;
                                targetZ = endZ;
                            }
                        }
                    }
                }
            }
            bestCost = lowest;
            setAimAngle( cueAngleTo( cueBall, targetX, targetZ ) );
        }
        return best;
    }

    private final void setInHand( boolean inHand ) {
        this.inHand = inHand;
    }

    private final void setupTable()
    {
        if( firstChild == scene ) {
            firstChild = scene.nextSibling;
            scene.parent = null;
            addDirtyRect( 0, 0, width, height );
        }
        detachChildren();
        appendChild( scene );
        if( gameType == GAME_NINE_BALL ) {
            // diamond rack, the 9 ball in the middle
            int[] idx = new int[9];
            idx[0] = 0;
            idx[1] = 1;
            idx[2] = 2;
            idx[3] = 3;
            idx[4] = 8;
            idx[5] = 5;
            idx[6] = 6;
            idx[7] = 7;
            idx[8] = 4;
            for( int k = 0; k < 3; ++k ) {
                for( int j = 1; j < 8; ++j ) {
                    if( j != 4 ) {
                        int i = randomRange( j+1, 8 );
                        if( i != 4 ) {
                            int t = idx[j];
                            idx[j] = idx[i];
                            idx[i] = t;
                        }
                    }
                }
            }
            int js = 0;
            int az = 768000;
            for( int row = 0; row < 5; ++row ) {
                int c = row;
                if( c == 3 ) {
                    c = 1;
                } else if( c == 4 ) {
                    c = 0;
                }
                int ax = -c*(36864 + randomRange(0,4096));
                for( int j = 0; j <= c; ++j ) {
                    PoolTable ball = balls[idx[js++]];
                    ball.setPosition( ax, 45056, az );
                    ball.setVelocity( 0, 0, 0 );
                    appendChild( ball );
                    ax += 73728 + randomRange(0,8192);
                }
                az += 73728 + randomRange(0,8192);
            }
            firstBall = 0;
        } else {
            // triangle rack, the 8 ball in the middle
            int[] idx = new int[MAX_BALL_COUNT];
            for( int i = 0; i < MAX_BALL_COUNT; ++i ) {
                idx[i] = i;
            }
            idx[4] = 7;
            idx[7] = 4;
            idx[0] = 10;
            idx[10] = 0;
            for( int k = 0; k < 3; ++k ) {
                for( int j = 0; j < 13; ++j ) {
                    if( j != 4 && j != 10 ) {
                        int i = randomRange( j+1, 13 );
                        if( i != 4 && i != 10 ) {
                            int t = idx[j];
                            idx[j] = idx[i];
                            idx[i] = t;
                        }
                    }
                }
            }
            int js = 0;
            int az = 768000;
            for( int row = 0; row < 5; ++row ) {
                int ax = -row*(36864 + randomRange(0,4096));
                for( int j = 0; j <= row; ++j ) {
                    PoolTable ball = balls[idx[js++]];
                    ball.setPosition( ax, 45056, az );
                    ball.setVelocity( 0, 0, 0 );
                    appendChild( ball );
                    ax += 73728 + randomRange(0,8192);
                }
                az += 73728 + randomRange(0,8192);
            }
        }
        // white ball
        cueBall.setPosition( randomRange(-8192,8192), 45056, -1152000 );
        cueBall.setVelocity( 0, 0, 0 );
        appendChild( cueBall );
        cue.setPosition( cueBall.posX, 45056, cueBall.posZ );
        rotateAim( -cueAngle );
        appendChild( cue );

        playerTurn = true;
        eightSunk = false;
        turnChange = false;
        breakShot = true;
        foul = false;
        solids = false;
        stripes = false;
        if( gameType == GAME_EIGHT_BALL ) {
            playerOneInfo.setText( "Solids " );
        } else {
            playerOneInfo.setText( "" );
        }
        playerOneInfo.setNumber( 0 );
        playerOneInfo.moveTo( 4, 4 );
        attach( playerOneInfo );
        playerTwoInfo.setNumber( 0 );
        if( gameType == GAME_EIGHT_BALL ) {
            playerTwoInfo.setText( "Stripes " );
        } else {
            playerTwoInfo.setText( "" );
        }
        layoutLabels();
        if( gameType != GAME_PRACTICE ) {
            attach( playerTwoInfo );
        }
        ballDiff = 0;
        prevBallDiff = 0;
        updateTurnDisplay();
        saveBalls();
        resetAim();
    }

    private final void resetAim() {
        yaw = 0;
        setupCamera( true );
        if( !inHand ) {
            setInHand( true );
        }
    }

    // is the path from ball to the given point free of other balls
    private final boolean pathClear( PoolTable ball,
                          PoolTable skip,//skip checking this
                          int x, int y )//position to check
    {
        int fromX = ball.posX;
        int fromY = ball.posZ;
        for( int i = 0; i < MAX_BALL_COUNT; ++i ) {
            PoolTable b = balls[i];
            if( b.isAttached() && b != ball && b != skip
                    && PoolTable.squaredDistanceToSegment( b.posX, b.posZ, fromX, fromY, x, y ) <= 165888 ) {
                return false;
            }
        }
        return true;
    }

    // distance from ball to the given pocket, directly or off a rail
    private final int pocketDistance( PoolTable ball, int pocket ) {
        int pocketX = 0, pocketZ = 0;
        switch( pocket ) {
            case 0: pocketX = -819200; pocketZ = 1589248; break;
            case 1: pocketX =  819200; pocketZ = 1589248; break;
            case 2: pocketX = -819200; pocketZ = 0; break;
            case 3: pocketX =  819200; pocketZ = 0; break;
            case 4: pocketX = -819200; pocketZ = -1589248; break;
            case 5: pocketX =  819200; pocketZ = -1589248; break;
            default: break;
        }
        if( pathClear( ball, null, pocketX, pocketZ ) ) {
            int angle = cueAngleTo( ball, pocketX, pocketZ );
            targetAngle = angle;//store this so we can later use it
            if( angle < 0 ) {
                angle = -angle;
            }
            // side pockets only take balls coming in at a steep enough angle
            if( pocket != 2 && pocket != 3 || angle >= 4095 && angle <= 12285 ) {
                return Vector3.approxMagnitude( ball.posX - pocketX, 0, ball.posZ - pocketZ );
            }
        }

        int bankX;
        if( pocketX > 0 ) {
            bankX = -2248704 - pocketX;
        } else {
            bankX = 2248704 - pocketX;
        }
        int bankZ = pocketZ;
        if( pathClear( ball, null, bankX, bankZ ) ) {
            targetAngle = cueAngleTo( ball, bankX, bankZ );
            return Vector3.approxMagnitude( ball.posX - bankX, 0, ball.posZ - bankZ );
        }
        int endZ;
        if( pocketZ > 0 ) {
            endZ = -4608000 - pocketZ;
        } else {
            endZ = 4608000 - pocketZ;
        }
        int endX = pocketX;
        if( pathClear( ball, null, endX, endZ ) ) {
            targetAngle = cueAngleTo( ball, endX, endZ );
            return Vector3.approxMagnitude( ball.posX - endX, 0, ball.posZ - endZ );
        }
        return Integer.MAX_VALUE;
    }

    final void playClick() {
        if( Panel.touchScreen ) {
            playSound( "click" );
        }
    }

    private final void setAimAngle( int angle ) {
        cueAngle = 0;
        rotateAim( angle );
    }
    
    // moves the cue along its own direction
    private final void moveCue( int distance ) {
        final Vector3 v = spareVector;
        v.setComponents( 0, 0, distance );
        cue.transformSelf( v );
        cue.posX += v.x;
        cue.posY += v.y;
        cue.posZ += v.z;
    }

    private final void rotateAim( int angle ) {
        cueAngle += angle;
        cueAngle &= 0x7fff;
        
        cue.setIdentity();
        cue.translate( 0, 0, -1638400 );
        cue.rotateZ( -546 );
        cue.rotateY( -cueAngle );

        if( inHand ) {
            return;
        }

        int diff = yaw - cueAngle & 0x7fff;
        if( pointerX != 0 ) {
            if( diff > 31676 || diff < 1092 ) {
                return;
            }
        } else if( diff > 31676 || diff < 1092 ) {
            return;
        }
        yaw = cueAngle;
        focusCueBall();
    }
    
    private final void shoot( char primaryKey )
    {
        interrupted = false;
        foul = false;
        pocketedMask = 0;
        firstHitChecked = false;
        lowBallFoul = false;
        int impulse = 0;
        int dz = sine( cueAngle );
        int dx = cosine( cueAngle );
        int sideSpinStep = spinSide;
        int topSpinStep = spinVert;

        if( playerTurn ) {
            if( !menuOpen && pointerY != 0 ) {
                // touch, pull the cue back by dragging
                int touchX = pointerX;
                int touchY = pointerY;
                boolean spinMode = false;
                int pull = 0;
                int ax;
                int y;
                int az;
                do {
                    int speed = this.frameMillis;
                    if( speed > 100 ) {
                        speed = 100;
                    }
                    ax = cueBall.posX;
                    y = 45056;
                    az = cueBall.posZ;
                    if( sideSpinStep != 0 ) {
                        ax += sideSpinStep*dx >> 1;
                        az -= sideSpinStep*dz >> 1;
                    } else {
                        // top and back spin by raising or lowering the cue
                        y += topSpinStep*32768 / 2;
                    }
                    if( spinMode ) {
                        int sx = dragX;
                        if( sx < 0 ) {
                            sx = -sx;
                        }
                        int sy = dragY;
                        if( sy < 0 ) {
                            sy = -sy;
                        }

                        boolean cancelSpin = false;
                        if( sx > sy ) {
                            if( dragX < -1 ) {
                                if( sideSpinStep == 1 ) {
                                    cancelSpin = true;
                                } else {
                                    showMessage( "Left spin" );
                                    sideSpinStep = -1;
                                    topSpinStep = 0;
                                }
                            } else if( sx > 1 ) {
                                if( sideSpinStep == -1 ) {
                                    cancelSpin = true;
                                } else {
                                    showMessage( "Right spin" );
                                    sideSpinStep = 1;
                                    topSpinStep = 0;
                                }
                            }
                        } else if( dragY < -1 ) {
                            if( topSpinStep == -1 ) {
                                cancelSpin = true;
                            } else {
                                showMessage( "Top spin" );
                                sideSpinStep = 0;
                                topSpinStep = 1;
                            }
                        } else if( sy > 1 ) {
                            if( topSpinStep == 1 ) {
                                cancelSpin = true;
                            } else {
                                showMessage( "Back spin" );
                                sideSpinStep = 0;
                                topSpinStep = -1;
                            }
                        }
                        if( cancelSpin ) {
                            showMessage( "No spin" );
                            sideSpinStep = 0;
                            topSpinStep = 0;
                        }
                        touchX += dragX;
                        touchY += dragY;
                        dragX = 0;
                        dragY = 0;

                        cue.setPosition( ax, y, az );
                        moveCue( -pull );
                        spinSide = sideSpinStep;
                        spinVert = topSpinStep;
                    } else {
                        // commit vertical move
                        if( dragY != 0 ) {
                            int delta = dragY*speed*(width < 320 ? 256 : 128);
                            pull += delta;
                            if( pull > 1048576 ) {
                                delta -= pull - 1048576;
                                pull = 1048576;
                            }
                            if( pull < 0 ) {
                                if( pull < -32768 && dragX >= -1 && dragX <= 1 ) {
                                    // pushing past the ball switches to spin selection
                                    showMessage( "No spin" );
                                    spinMode = true;
                                }
                                pull = 0;
                                cue.setPosition( ax, y, cueBall.posZ );
                            } else {
                                message.drop();
                                moveCue( -delta );
                            }
                            dragY = 0;
                        }
                        // commit horizontal move
                        if( dragX != 0 ) {
                            cue.setPosition( ax, y, cueBall.posZ );
                            rotateAim( -dragX*speed >> (width < 320 ? 1 : 2) );
                            moveCue( -pull );
                            dz = sine( cueAngle );
                            dx = cosine( cueAngle );

                            if( inHand ) {
                                int diff = yaw - cueAngle & 0x7fff;
                                if( diff <= 31676 && diff >= 1092 ) {
                                    setInHand( false );
                                    yaw = cueAngle;
                                    zoomToCueBall();
                                }
                            }
                            dragX = 0;
                        }
                    }
                } while( nextFrame() && isCharHeld( primaryKey ) );

                if( pull <= 131072 ) {
                    // cancel shot if the cue was not pulled back far enough
                    cue.setPosition( ax, y, az );
                    layoutMenu();
                    if( !inHand && yaw != cueAngle ) {
                        yaw = cueAngle;
                        focusCueBall();
                    }
                    return;
                }
            
                impulse = pull*6;
                if( impulse > 6291456 ) {
                    impulse = 6291456;
                }
                dz = sine( cueAngle );
                dx = cosine( cueAngle );
            } else {
                // keys, power grows while the key is held
                do {
                    int power = this.frameMillis*512;
                    char key = nextChar();
                    int nudge = power >> 2;
                    switch( key ) {
                        case '\u0001':
                        case '4':
                            cue.posX -= mulFixed( dx, nudge );
                            cue.posZ += mulFixed( dz, nudge );
                            sideSpinStep = -1;
                            topSpinStep = 0;
                            break;
                        case '\u0002':
                        case '6':
                            cue.posX += mulFixed( dx, nudge );
                            cue.posZ -= mulFixed( dz, nudge );
                            sideSpinStep = 1;
                            topSpinStep = 0;
                            break;
                        case '\u0003':
                        case '2':
                            cue.posY += nudge;
                            sideSpinStep = 0;
                            topSpinStep = 1;
                            break;
                        case '\u0004':
                        case '8':
                            cue.posY -= nudge;
                            sideSpinStep = 0;
                            topSpinStep = -1;
                            break;
                        default:
                            break;
                    }

                    impulse += power*6;
                    if( impulse > 6291456 ) {
                        impulse = 6291456;
                        break;
                    }
                    moveCue( -power );
                } while( nextFrame() && isCharHeld( primaryKey ) );
            }
        } else {
            // opponent
            waitMillis( 500 );
            int cost = bestCost;
            int max = cost + ((cost >> 2) + 262144);
            while( true ) {
                int power = this.frameMillis*512;
                impulse += power*6;
                if( impulse > 6291456 ) {
                    max = 6291456;
                } else {
                    moveCue( -power );
                    if( nextFrame() && impulse < max ) {
                        continue;
                    }
                }
                impulse = max;
                break;
            }
        }
        if( interrupted ) {
            return;
        }
        if( playerTurn ) {
            message.drop();
            hideMenu();
        }
        playSound( "cue_shoot" );
        cue.setPosition( cueBall.posX, 45056, cueBall.posZ );
        rotateAim( 0 );
        
        cueBall.setVelocity( mulFixed( dz, impulse ), topSpinStep == -1 ? impulse >> 1 : 0, mulFixed( dx, impulse ) );

        int spin = impulse >> 2;
        if( sideSpinStep != 0 ) {
            spinX = mulFixed( sideSpinStep*dx, spin );
            spinY = mulFixed( sideSpinStep*dz, spin );
        } else if( topSpinStep != 0 ) {
            spinX = mulFixed( topSpinStep*dz, spin );
            spinY = mulFixed( topSpinStep*dx, spin );
        }
        
        for( int time = 0; stepShot() && time < 500 && !updated; time += this.frameMillis ) {
        }
        if( width < 240 || height < 214 ) {
            portrait.drop();
        }
        if( interrupted ) {
            return;
        }
        cue.drop();
        while( stepShot() ) {
            if( updated && !inHand ) {
                resetAim();
            }
        }
        while( stepShot() ) {
        }
        spinSide = 0;
        spinVert = 0;
        spinX = 0;
        spinY = 0;
        if( interrupted ) {
            return;
        }
        if( gameType == GAME_NINE_BALL && !firstHitChecked && !foul ) {
            // nothing was hit
            showMessage( "Low Ball Foul" );
            playSound( "bad_shot_3" );
            if( !playerTurn ) {
                showPortrait( 34 );
            }
            foul = true;
            lowBallFoul = true;
            drawFrame();
            waitMillis( 250 );
        }
        if( foul ) {
            turnChange = false;
            eightSunk = false;
            placeBall( cueBall, randomRange( -32768, 32768 ), -1152000 );
            if( !cueBall.isAttached() ) {
                appendChild( cueBall );
            }
            // balls pocketed on a foul are spotted again
            int az = 768000;
            if( gameType == GAME_NINE_BALL ) {
                if( (pocketedMask & 0x100) != 0 ) {
                    PoolTable b = balls[8];
                    placeBall( b, randomRange( -8192, 8192 ), az );
                    az = b.posZ + 73728;
                    appendChild( b );
                    if( firstBall > 8 ) {
                        firstBall = 8;
                    }
                    ballReturned( playerTurn );
                }
            } else {
                for( int b = 0; b < MAX_BALL_COUNT; b++ ) {
                    if( (pocketedMask & 1 << b) != 0 ) {
                        PoolTable p = balls[b];
                        placeBall( p, randomRange( -8192, 8192 ), az );
                        az = p.posZ + 73728;
                        appendChild( p );
                        if( gameType == GAME_EIGHT_BALL ) {
                            if( b < EIGHT_BALL_ID ) {
                                if( !solids && !stripes ) {
                                    ballReturned( true );
                                } else {
                                    ballReturned( solids );
                                }
                            } else if( b >= 8 ) {
                                if( !solids && !stripes ) {
                                    ballReturned( false );
                                } else {
                                    ballReturned( stripes );
                                }
                            } else {
                                ballReturned( playerTurn );
                            }
                        } else {
                            ballReturned( playerTurn );
                        }
                    }
                }
            }
        }

        if( playerOneInfo.getValue() != 0 && isUnlocked() ) {
            enterUnlockKey();
            if( isUnlocked() ) {
                markNoSavedGame();
                setupTable();
                return;
            }
        }
        
        breakShot = false;
        if( gameType == GAME_PRACTICE ) {
            turnChange = true;
        }
        if( !turnChange ) {
            playerTurn = !playerTurn;
        }

        spinX = 0;
        spinY = 0;
        saveBalls();
        
        if( !playerTurn && !portrait.isAttached() ) {
            hideMenu();
            if( gameType != GAME_EIGHT_BALL || stripes || solids ) {
                playerOneInfo.setShade( 16384 );
                playerTwoInfo.setShade( 32768 );
            }
            resetAim();
            if( ballDiff-prevBallDiff > 0 ) {
                showPortrait( 34 );
            } else {
                showPortrait( 32 );
            }
            drawFrame();
        }

        int target;
        if( gameType == GAME_STRAIGHT && (playerOneInfo.getValue() >= 8 || playerTwoInfo.getValue() >= 8) ) {
            target = -1;
        } else {
            target = chooseTarget();
        }
        boolean nineSunk = gameType == GAME_NINE_BALL && !balls[8].isAttached();

        if( target != -1 && !eightSunk && !nineSunk ) {
            if( turnChange ) {
                turnChange = false;
                if( playerTurn && gameType != GAME_PRACTICE ) {
                    playSound( "good_shot" );
                }
            }
            updateTurnDisplay();
            if( playerTurn ) {
                yaw = cueAngle;
                zoomToCueBall();
            } else {
                resetAim();
            }
            if( playerTurn && foul ) {
                placeCueBall();
            }
            if( !cue.isAttached() ) {
                appendChild( cue );
            }
            cue.setPosition( cueBall.posX, 45056, cueBall.posZ );
            return;
        }
        // game over
        if( gameType != GAME_PRACTICE ) {
            boolean playerMadeIt = false;
            if( gameType == GAME_EIGHT_BALL ) {
                playerMadeIt = playerTurn && target == -1 ||
                        !playerTurn && eightSunk && target != -1;
            } else if( gameType == GAME_NINE_BALL ) {
                playerMadeIt = playerTurn;
            } else {
                playerMadeIt = ballDiff > 0;
            }
            if( eightSunk && target != -1 ) {
                showMessage( "8 Ball" );
            } else if( nineSunk && target != -1 ) {
                showMessage( "9 Ball Sunk" );
            } else {
                message.drop();
            }
            if( playerMadeIt ) {
                playSound( "title_music_option2" );
                showPortrait( 34 );
            } else {
                playSound( "title_music_option2" );
                showPortrait( 33 );
            }
            resetAim();
            recordResult( playerMadeIt );
            showResults( playerMadeIt );
        }
        setupTable();
    }

    public final void releaseResources() {
        Model.reset();
        PoolTable.ballMaterial = null;
    }

    private final boolean isUnlocked() {
        return false;
    }

    // true when there is no saved game to resume
    private final boolean noSavedGame() {
        return !gameStarted && readShort( 5 ) == 32767;
    }

    private final void rotateView( int da )
    {
        yaw += da;
        focusCueBall();
    }

    private final void showHelp() {
        dragY = 0;
        Label help = new Label();
        help.color = -2143272832;
        help.zIndex = -2;
        int textWidth = 228;
        if( textWidth > width ) {
            textWidth = width - 12;
        }
        help.setSize( textWidth, 0 );
        if( Panel.touchScreen ) {
            help.loadText( platform, "helptouch.txt" );
        } else {
            help.loadText( platform, "help.txt" );
        }
        textWidth += 12;
        help.setSize( textWidth, help.height );

        addCentered( help );
        final int buttonX = (help.offsetX >> 15) + textWidth - 12;

        Painter close = new Painter();
        close.setImage( resources, 22 );
        close.moveTo( buttonX, 6 );
        close.zIndex = -3;
        appendChild( close );
        final Painter scrollUp = new Painter();
        scrollUp.setImage( resources, 20 );
        scrollUp.moveTo( buttonX, 64 );
        scrollUp.zIndex = -3;
        final Painter scrollDown = new Painter();
        scrollDown.setImage( resources, 21 );
        scrollDown.moveTo( buttonX, height - 10 );
        scrollDown.zIndex = -3;

        final int helpX = width - textWidth << 14;
        int helpY = 0;
        help.setOffset( helpX, helpY );
        final int lineHeight = Label.getFont().getLineHeight();
        final int page = (height / lineHeight - 1) * lineHeight << 15;
        while( isActive() && !updateViewport() ) {
            // scroll up button
            if( helpY < 0 ) {
                if( !scrollUp.isAttached() ) {
                    appendChild( scrollUp );
                }
            } else {
                scrollUp.drop();
            }

            // scroll down button
            int bottom = (helpY >> 15) + help.height;
            if( bottom > height ) {
                if( !scrollDown.isAttached() ) {
                    appendChild( scrollDown );
                }
            } else {
                scrollDown.drop();
            }
            
            drawFrame();
            waitFrame( 64 );
            char c = nextChar();
            if( pointerX != 0 ) {
                if( c == '\u0005' ) {
                    boolean nearButtons = pointerX > buttonX - 24 && pointerX < buttonX + 32;
                    if( nearButtons && scrollUp.isAttached()
                            && pointerY >= scrollUp.top
                            && pointerY < scrollUp.bottom + 24 ) {
                        c = '\u0003';
                    } else if( nearButtons && scrollDown.isAttached()
                            && pointerY > scrollDown.top - 24
                            && pointerY < scrollDown.bottom + 24 ) {
                        c = '\u0004';
                    } else if( !nearButtons || pointerY <= close.top - 6
                            || pointerY >= close.bottom + 24 ) {
                        c = '\0';
                    }
                }
                pointerX = 0;
                if( c != '\0' ) {
                    playClick();
                    dragY = 0;
                }
            }

            // scroll up
            if( c == '2' || c == '\u0003' || c == '\u0001' ) {
                if( helpY < 0 ) {
                    helpY += page;
                    if( helpY > 0 ) {
                        helpY = 0;
                    }
                }
                help.setOffset( helpX, helpY );
                continue;
            }
            // scroll down
            if( c == '8' || c == '\u0004' || c == '\u0002' ) {
                if( bottom > height ) {
                    helpY -= page;
                }
                help.setOffset( helpX, helpY );
                continue;
            }
            if( dragY != 0 ) {
                helpY += dragY << 15;
                final int lowest = height - help.height << 15;
                if( helpY > 0 ) {
                    helpY = 0;
                } else if( helpY < lowest ) {
                    helpY = lowest;
                }
                help.setOffset( helpX, helpY );
                dragX = 0;
                dragY = 0;
                continue;
            }
            if( c != '\0' ) {
                break;
            }
        }
        help.drop();
        close.drop();
        scrollUp.drop();
        scrollDown.drop();
    }

    private final void initGame() {
        int buttonSize = 0;
        if( Panel.touchScreen && width >= 240 ) {
            Panel.touchScreen = true;
            if( width >= 176 && height >= 176 ) {
                if( width >= 294 && height >= 294 ) {
                    buttonSize = 72;
                } else {
                    buttonSize = 48;
                }
            }
        }
        gameType = GAME_STRAIGHT;
        BitmapFont font = new BitmapFont();
        String fontPath;
        if( width >= 240 && height > 160 ) {
            fontPath = "f16.bin";
        } else {
            buttonSize = 0;
            fontPath = "f10.bin";
        }
        
        if( !font.load( platform, fontPath ) ) {
            logMessage( fontPath );
        }
        Label.setFont( font );
        Label.setDefaultTextColor( -1 );
        Panel.setDefaultColor( -2143272832 );
        Painter.defaultPadding = 2;
        
        resources = new SegmentCache( platform, "app", 0 );
        showSplash();

        playerOneInfo = createLabel( "" );
        playerTwoInfo = createLabel( "" );
        loadSave();
        
        playerOneInfo.moveTo( 4, 4 );
        layoutLabels();
        portrait = new Painter();
        portrait.zIndex = -1;
        physics = new Solver();

        Model.load( "p3d", resources );
        cue = load( "cue" );
        cue.model.shiny = true;
        cueBall = new PoolTable();
        loadInto( "ball_42_80", cueBall );
        cueBall.model.radius = 36864;
        cueBall.model.shiny = true;
        addShadow( cueBall );
        restoreBall( cueBall, 0 );
        
        // every ball shares the cue ball mesh with its own texture
        balls = new PoolTable[MAX_BALL_COUNT];
        for( int i = MAX_BALL_COUNT - 1; i >= 0; i-- ) {
            PoolTable ball = new PoolTable();
            addShadow( ball );
            ball.texturePixels = resources.getEntry( i ).pixels;
            ball.model = cueBall.model;
            balls[i] = ball;
            physics.addBody( ball );
            restoreBall( ball, i+1 );
            if( ball.isAttached() ) {
                firstBall = i;
            }
        }

        physics.addBody( cueBall );

        if( cueBall.posX == 0 && cueBall.posZ == 0
                && balls[0].posX == 0 && balls[0].posZ == 0 ) {
            markNoSavedGame();
        } else if( !playerTurn ) {
            chooseTarget();
        }
        
        scene = new SoftwareRenderer();
        backdrop = scene;
        scene.skipUnchanged = true;
        scene.zIndex = Integer.MAX_VALUE;
        scene.appendChild( load( "pooltable" ) );
        final Painter room = load( "room5" );
        room.model.scale( 114688 );
        scene.appendChild( room );
        room.posY = -786432;

        message = new Label();
        message.setCapacity( 2 );

        menu = new Panel();
        if( buttonSize != 0 ) {
            // touch buttons
            Panel.images = resources;
            menu.buttonSize = buttonSize;
            menu.color = 0;
            menu.addButton( 48, 23 );
            menu.addButton( 50, 20 );
            menu.addButton( 49, 24 );
            menu.addButton( 56, 21 );
            menu.addButton( 55, 25 );
            menu.addButton( 52, 19 );
            menu.addButton( 54, 18 );
            menu.addButton( 53, 26 );
        } else {
            menu.addItem( "0 Menu" );
            menu.addIconItem( "2 Up", 20 );
            menu.addIconItem( "8 Down", 21 );
            menu.addIconItem( "4 Left", 19 );
            menu.addItem( "5 Shoot" );
            menu.addIconItem( "6 Right", 18 );
            menu.addItem( "1 In" );
            menu.addItem( "7 Out" );
            if( !Panel.touchScreen ) {
                menu.addItem( "3 Raise" );
                menu.addItem( "9 Lower" );
            }

            if( Panel.touchScreen ) {
                enlargeButtons( menu );
            }
        }
    }

    private final boolean confirmPressed()
    {
        char c = nextChar();
        if( c == '\0' ) {
            return false;
        }
        if( c < '\u0005' ) {
            return false;
        }
        if( pointerX != 0 ) {
            playClick();
        }
        return true;
    }

    private final void focusCueBall() {
        if( inHand ) {
            setInHand( false );
        }
        lookAt( cueBall.posX, cueBall.posY, cueBall.posZ );
    }

    private final void zoomToCueBall() {
        pitch = 1820;
        cameraDistance = 2359296;
        focusCueBall();
    }

    private final void lookAt( int ax, int y, int az ) {
        applyCameraRotation();
        final Vector3 v = spareVector;
        v.setComponents( 0, 0, cameraDistance );
        transformSelf( v );
        posX = ax + v.x;
        posY = y + v.y;
        posZ = az - v.z;
    }

    // rebuilds the panel items as large touch buttons
    private final void enlargeButtons( Panel panel ) {
        int width = this.width;
        if( !Panel.touchScreen && (width <= 176 || height < 240) ) {
            return;
        }

        Painter focused = panel.focusMarker();
        Painter item = panel.firstChild;
        panel.firstChild = null;
        panel.color = 0;
        int frameImage = 27;
        if( panel.width > 60 ) {
            frameImage = 28;
        }

        int side = height;
        if( Panel.touchScreen && side > width ) {
            side = width;
        }
        int scale = (side << 15) / panel.height;
        if( scale < 32768 ) {
            scale = 32768;
        } else if( scale > 98304 ) {
            scale = 98304;
        }

        Painter next;
        for( ; item != null; item = next ) {
            final Painter button = new Painter();
            button.key = item.key;
            panel.attach( button );
            if( item == focused ) {
                focused = null;
                panel.focus = button;
            }

            final Painter frame = new Painter();
            frame.setImage( resources, frameImage );

            final int w = frame.width;
            panel.width = frame.width;
            button.width = w;
            button.height = frame.height;
            final int y = mulFixed( scale, item.offsetY ) >> 15;
            button.moveTo( 0, y );
            panel.height = y + frame.height;

            next = item.nextSibling;
            int icon = item.imageIndex;
            int shift = 0;
            if( icon != -1 ) {
                // replace the text with its icon
                int shade = item.shade;
                item.parent = null;
                int key = item.key;
                item = new Painter();
                item.key = key;
                item.setImage( resources, icon );
                item.shade = shade;
            } else {
                shift = -1;
            }
            item.moveTo( w - item.width >> 1, (frame.height - item.height + 1 >> 1) + shift );

            frame.zIndex = 1;
            button.appendChild( frame );
            item.parent = null;
            button.appendChild( item );
        }
    }
    
    private final char handleMenuKey( char primaryKey ) {
        final char choice = menuKey( menu, primaryKey );
        switch( choice ) {
            case '\u0003':
            case '\u0004':
                return '\0';
            case '\u0006':
            case '\b':
            case '0':
                showMenu( choice == '\b', false );
                menuOpen = false;
                layoutMenu();
                return '\0';
            case '\n':
            case ' ':
            case '5':
                return primaryKey;
            case 'h':
                menuOpen = false;
                layoutMenu();
                return '\0';
            default:
                return choice;
        }
    }
    
    private final void layoutMenu() {
        Panel panel = menu;
        if( panel == null ) {
            return;
        }
        final int buttonSize = panel.buttonSize;
        if( buttonSize == 0 && panel.indexOfCurrent() == 0 ) {
            panel.selectById( 57 );
        }

        int x;
        if( buttonSize != 0 ) {
            x = 0;
            panel.arrangeChildren( width, height );
            if( !panel.isAttached() ) {
                appendChild( panel );
            }
        } else {
            x = width - panel.width;
        }
        
        int y;
        if( menuOpen ) {
            y = height - panel.height;
        } else if( buttonSize != 0 ) {
            int off = panel.firstChild.offsetX >> 15;
            panel.firstChild.moveTo( off, 0 );
            panel.width = buttonSize;
            y = height - buttonSize - off;
        } else {
            y = height - panel.firstChild.height - (panel.firstChild.offsetY >> 14);
        }

        if( buttonSize == 0 && !panel.isAttached() ) {
            appendChild( panel );
        }

        panel.moveTo( x, y );
    }

    private final char menuKey( Panel m, char key ) {
        char result = m.handleKey( key, pointerX, pointerY );
        if( result >= ' ' && (pointerX != 0 || pointerY != 0) && !hasPendingChars() ) {
            pointerX = 0;
            pointerY = 0;
            dragX = 0;
            dragY = 0;
            if( key == '\u0005' ) {
                playClick();
            }
            drawFrame();
        }
        return result;
    }
    
    private final void showMenu( boolean set, boolean canUndo )
    {
        boolean done = isUnlocked();
        if( done ) {
            canUndo = false;
        }
        menu.drop();
        Panel m = new Panel();

        m.addItem( "New Game" );
        m.selectById( 78 );
        if( !noSavedGame() ) {
            m.addItem( "Resume" );
            m.selectById( 82 );
        }
        if( canUndo ) {
            m.addItem( "Undo Shot" );
        }
        if( muted ) {
            m.addItem( "Sound: Off" );
        } else {
            m.addItem( "Sound: On" );
        }
        m.addItem( "Help" );
        m.addItem( "About" );
        if( done ) {
            m.addItem( "Unlock" );
        }
        m.addItem( "Exit" );
        if( set ) {
            m.selectById( 69 );
        }
        enlargeButtons( m );
        addCentered( m );
        
        while( isActive() ) {
            if( updateViewport() ) {
                m.drop();
                addCentered( m );
            }

            switch( menuKey( m, nextChar() ) ) {
                case '\u0006':
                case '0':
                case 'R':
                    gameStarted = true;
                    m.drop();
                    m.markFocused();
                    menuOpen = false;
                    layoutMenu();
                    return;
                case '\b':
                    if( !set ) {
                        set = true;
                        m.selectById( 69 );
                        break;
                    }
                    // second press exits
                case 'E':
                    interrupted = true;
                    stopped = true;
                    break;
                case 'A':
                    {
                        Painter p = new Painter();
                        p.zIndex = -2;
                        p.color = -2143272832;
                        p.addCenteredLine( "Vegas Pool Sharks 1.07" );
                        p.addCenteredLine( "Copyright 2009" );
                        p.addCenteredLine( "GameHouse" );
                        p.addCenteredLine( "All rights reserved" );
                        m.drop();
                        addCentered( p );
                        while( isActive() && !confirmPressed() && !updateViewport() ) {
                            flush();
                        }
                        p.drop();
                        p.detachChildren();
                        addCentered( m );
                        break;
                    }
                case 'H':
                    m.drop();
                    showHelp();
                    addCentered( m );
                    break;
                case 'N':
                    m.drop();
                    gameStarted = true;
                    m.drop();
                    if( chooseGame() ) {
                        m.markFocused();
                        return;
                    }
                    addCentered( m );
                    break;
                case 'S':
                    {
                        muted = !muted;
                        Label item = m.currentText();
                        if( muted ) {
                            item.setText( "Sound: Off" );
                        } else {
                            item.setText( "Sound: On" );
                        }
                        if( !canUndo ) {
                            writeSave();
                        }
                        break;
                    }
                case 'U':
                    m.drop();
                    m.markFocused();
                    if( canUndo ) {
                        undoShot();
                        if( !cue.isAttached() ) {
                            appendChild( cue );
                        }
                        cue.setPosition( cueBall.posX, 45056, cueBall.posZ );
                        message.drop();
                        if( !breakShot ) {
                            yaw = cueAngle;
                            zoomToCueBall();
                        }
                        interrupted = true;
                        gameStarted = true;
                        menuOpen = false;
                        layoutMenu();
                    } else if( done ) {
                        enterUnlockKey();
                    }
                    return;
                default:
                    break;
            }
            flush();
        }
        m.drop();
        m.markFocused();
    }

    private final void hideMenu() {
        if( menu.buttonSize == 0 ) {
            menu.drop();
        } else if( menuOpen ) {
            menuOpen = false;
            layoutMenu();
            menuOpen = true;
        }
    }

    private final void chooseOpponent() {
        Panel panel = new Panel();
        panel.addItem( "Shana\t$100" );
        panel.addItem( "Shawn\t$500" );
        panel.addItem( "Sharon\t$1,000" );
        panel.addItem( "Shemp\t$5,000 " );
        
        boolean visible = portraitImage != 0;
        if( visible ) {
            panel.addItem( "Visible: On" );
        } else {
            panel.addItem( "Visible: Off" );
        }
        panel.selectByIndex( opponentLevel );
        enlargeButtons( panel );
        addCentered( panel );
        boolean done = false;
        while( !done && isActive() ) {
            if( updateViewport() ) {
                panel.drop();
                addCentered( panel );
            }
            char choice = menuKey( panel, nextChar() );
            int level = panel.indexOfCurrent();
            if( level < 4 ) {
                opponentLevel = level;
                if( level == 0 ) {
                    portraitImage = 32;
                } else if( level == 1 ) {
                    portraitImage = 35;
                } else if( level == 2 ) {
                    portraitImage = 38;
                } else {
                    portraitImage = 41;
                }
            }
            showPortrait( 32 );
            switch( choice ) {
                case '\u0006':
                case '\b':
                case 'S':
                    if( !visible ) {
                        portraitImage = 0;
                    }
                    done = true;
                    break;
                case 'V':
                    {
                        visible = !visible;
                        Label item = panel.currentText();
                        if( visible ) {
                            item.setText( "Visible: On" );
                            break;
                        }
                        item.setText( "Visible: Off" );
                        break;
                    }
                default:
                    break;
            }
            flush();
        }
        panel.drop();
        panel.markFocused();
    }

    private final boolean chooseGame() {
        final boolean visible = portrait.isAttached();
        showPortrait( 32 );
        
        Panel m = new Panel();
        m.addItem( "Straight Pool" );
        m.addItem( "Eight Ball" );
        m.addItem( "Nine Ball" );
        m.addItem( "Practice" );
        if( gameType == GAME_STRAIGHT ) {
            m.selectById( 83 );
        } else if( gameType == GAME_EIGHT_BALL ) {
            m.selectById( 69 );
        } else if( gameType == GAME_NINE_BALL ) {
            m.selectById( 78 );
        } else {
            m.selectById( 80 );
        }
        m.addItem( "Opponent" );
        m.addItem( "Back" );
        enlargeButtons( m );
        addCentered( m );
        boolean done = false;
        while( !done && isActive() ) {
            if( updateViewport() ) {
                m.drop();
                addCentered( m );
            }
            char choice = menuKey( m, nextChar() );
            m.currentText();
            switch( choice ) {
                case '\u0006':
                case '\b':
                case '0':
                case 'B':
                    m.drop();
                    m.markFocused();
                    if( !visible ) {
                        portrait.drop();
                    }
                    return false;
                case 'E':
                    gameType = GAME_EIGHT_BALL;
                    done = true;
                    break;
                case 'N':
                    gameType = GAME_NINE_BALL;
                    done = true;
                    break;
                case 'O':
                    m.drop();
                    chooseOpponent();
                    addCentered( m );
                    break;
                case 'P':
                    gameType = GAME_PRACTICE;
                    done = true;
                    break;
                case 'S':
                    gameType = GAME_STRAIGHT;
                    done = true;
                    break;
                default:
                    break;
            }
            flush();
        }

        playSound( "title_music_option2" );
        m.drop();
        m.markFocused();
        portrait.drop();
        interrupted = true;
        setupTable();
        return true;
    }

    // table position under the touch point
    private final Vector3 touchToTable() {
        int z = 32768;
        int index = pointerY*width + pointerX;
        if( index >= 0 && index < pixels.length ) {
            z = reciprocalWide( depthBuffer[index] );
        }

        final int scale = z / focalLength;
        final int dx = (pointerX - (centerX >> 15)) * scale;
        final int dy = -(pointerY - (centerY >> 15)) * scale;

        final Matrix m = transform;
        m.setIdentity();
        m.rotateY( yaw );
        m.rotateZ( pitch );
        final Vector3 v = spareVector;
        v.setComponents( dx, dy, z );
        m.transformInto( v, v );
        v.addComponents( posX, posY, posZ );
        return v;
    }

    private final void markNoSavedGame() {
        writeShort( 5, 32767 );
    }

    private final void showPortrait( int face ) {
        if( portraitImage == 0 ) {
            return;
        }
        if( !portrait.isAttached() ) {
            appendChild( portrait );
        }
        portrait.setImage( resources, portraitImage + (face - 32) );
        int width = this.width;
        if( width > 176 ) {
            width -= 32;
        }
        int y = height - (portrait.height - portrait.marginBottom);
        int x = this.width - portrait.width + portrait.marginRight;
        if( this.width > 320 && this.width > height ) {
            x -= 60;
        } else if( this.width == 320 ) {
            x -= 30;
        }
        portrait.moveTo( x, y );
        lastPortraitTime = platform.currentTimeMillis();
    }

    private final void tiltCamera( int da ) {
        pitch += da;
        if( pitch < 819 ) {
            pitch = 819;
        } else if( pitch > 8190 ) {
            pitch = 8190;
        }
        focusCueBall();
    }

    private final void playLoop() {
        int buttonSize = menu.buttonSize;

        if( playerTurn ) {
            layoutMenu();
        }
        while( isActive() ) {
            updateViewport();
            menu.updateTiming( pointerX, pointerY );
            
            // held keys repeat
            char key = nextChar();
            if( key == '\0' && playerTurn ) {
                if( isCharHeld( '\u0001' ) ) {
                    key = '\u0001';
                } else if( isCharHeld( '4' ) ) {
                    key = '4';
                } else if( isCharHeld( '\u0002' ) ) {
                    key = '\u0002';
                } else if( isCharHeld( '6' ) ) {
                    key = '6';
                } else if( isCharHeld( '\u0005' ) && menuOpen ) {
                    Painter menuItem = menu.focusMarker();
                    if( menuItem != null ) {
                        key = (char)menuItem.key;
                        if( key != '4' && key != '6' ) {
                            key = '\0';
                        }
                    }
                }
                if( key != '\0' ) {
                    if( platform.currentTimeMillis() - keyTime < 200 ) {
                        key = '\0';
                    }
                } else {
                    lastKey = '\0';
                }
            }
            while( true ) {
                if( key == '\0' ) {
                    if( playerTurn || !isActive() ) {
                        pointerX = 0;
                        pointerY = 0;
                        flush();
                        break;
                    }
                    // the opponent always shoots
                    key = '\u0005';
                }
                if( key != '\0' ) {
                    if( key == '\u0005' && pointerX != 0 ) {
                        if( ( breakShot || foul || gameType == GAME_PRACTICE ) &&
                                cueBall.contains( pointerX, pointerY, 0 ) ) {
                            key = '*';
                        }

                        if( menu.contains( pointerX, pointerY, 0 ) ) {
                            if( !menuOpen ) {
                                pointerX = 0;
                                pointerY = 0;
                                menuOpen = true;
                                layoutMenu();
                                key = '\0';
                                playClick();
                            }
                        } else if( playerTurn && menuOpen && pointerY < height - buttonSize
                                && pointerX > buttonSize && pointerX < width - buttonSize ) {
                            menuOpen = false;
                            layoutMenu();
                        }
                    }
                    if( menuOpen ) {
                        key = handleMenuKey( key );
                    }

                    if( key != lastKey ) {
                        lastKey = key;
                        keyTime = platform.currentTimeMillis();
                    }
                }

                switch( key ) {
                    case '\u0001':
                    case '4':
                        rotateAim( 64 );
                        break;
                    case '\u0002':
                    case '6':
                        rotateAim( -64 );
                        break;
                    case '\u0003':
                    case '2':
                        if( !inHand ) {
                            resetAim();
                            activeBall--;
                        }
                        selectBall( 1 );
                        break;
                    case '\u0004':
                    case '8':
                        if( inHand ) {
                            yaw = cueAngle;
                            zoomToCueBall();
                            break;
                        }
                        if( cueAngle != yaw ) {
                            yaw = cueAngle;
                            focusCueBall();
                            break;
                        }
                        selectBall( -1 );
                        break;
                    case '\u0005':
                    case '\n':
                    case ' ':
                    case '5':
                        aimAndShoot( key );
                        break;
                    case '\u0006':
                    case '\b':
                    case '0':
                        menuOpen = true;
                        layoutMenu();
                        break;
                    case '*':
                        if( !breakShot && !foul && gameType != GAME_PRACTICE ) {
                            break;
                        }
                        placeCueBall();
                        break;
                    case '+':
                    case '1':
                        zoom( 589824 );// in
                        break;
                    case '-':
                    case '7':
                        zoom( -589824 );// out
                        break;
                    case '3':
                    case 'u':
                        tiltCamera( 256 );
                        break;
                    case '9':
                    case 'd':
                        tiltCamera( -256 );
                        break;
                    case 'l':
                        rotateView( -256 );
                        break;
                    case 'r':
                        rotateView( 256 );
                        break;
                    default:
                        break;
                }

                key = nextChar();
            }
        }
    }

    // places a ball at its saved position
    private final void restoreBall( PoolTable ball, int i ) {
        int offset = 5 + (i<<1);
        ball.setPosition( readSignedShort( offset ) << 9, 45056,
                readSignedShort( offset+1 ) << 9 );
        if( ball.posX < 3276800 ) {
            appendChild( ball );
        }
    }
    
    private final void undoShot() {
        restoreBalls();
        loadState();

        foul = false;
        firstHitChecked = false;
        lowBallFoul = false;
        turnChange = false;
        eightSunk = false;
    }

    private final void restoreBalls() {
        restoreBall( cueBall, 0 );
        cueBall.setVelocity( 0, 0, 0 );
        for( int i = MAX_BALL_COUNT - 1; i >= 0; i-- ) {
            PoolTable ball = balls[i];
            ball.drop();
            ball.setVelocity( 0, 0, 0 );
            restoreBall( ball, i + 1 );
            if( ball.isAttached() ) {
                firstBall = i;
            }
        }
    }

    private final void saveBalls() {
        saveBall( cueBall, 0 );
        for( int i = 0; i < MAX_BALL_COUNT; ++i ) {
            saveBall( balls[i], i+1 );
        }
        storeState();
    }
    
    private final void saveBall( PoolTable ball, int i ) {
        final int offset = 5 + (i<<1);
        int ax = ball.posX;
        int az = ball.posZ;
        if( !ball.isAttached() ) {
            // off the table
            ax = 3276800;
        }
        writeShort( offset, ax >> 9 );
        writeShort( offset+1, az >> 9 );
    }

    private final void loadSave() {
        saveData = new byte[94];
        if( platform.loadRecord( "vegaspool", saveData ) ) {
            loadState();
        } else {
            markNoSavedGame();
        }
        if( readShort( 0 ) == 0 ) {
            // day of first start
            writeShort( 0, (int)(System.currentTimeMillis() / 86400000L) & 0xffff );
        }
    }

    private final int readShort( final int id ) {
        final int offset = id << 1;
        return (saveData[offset]&0xff) + ((saveData[offset+1]&0xff) << 8);
    }

    private final int readSignedShort( final int id ) {
        int k = readShort( id );
        if( (k & 0x8000) != 0 ) {
            k |= 0xffff0000;
        }
        return k;
    }

    private final void loadState() {
        final int game = readShort( 2 );
        solids = (game&0x0100) != 0;
        stripes = (game&0x0080) != 0;
        playerTurn = (game&0x0040) != 0;
        final int hint = game>>9;
        if( hint == 1 ) {
            portraitImage = 32;
        } else if( hint == 2 ) {
            portraitImage = 35;
        } else if( hint == 3 ) {
            portraitImage = 38;
        } else if( hint == 4 ) {
            portraitImage = 41;
        } else {
            portraitImage = 0;
        }
        gameType = game>>3 & 7;
        opponentLevel = game>>1 & 3;
        if( (game&0x01) != 0 ) {
            muted = true;
        }
        final int scores = readShort( 3 );
        final int playerTwo = scores&0xff;
        final int playerOne = scores>>8;
        playerOneInfo.setNumber( playerOne );
        playerTwoInfo.setNumber( playerTwo );
        ballDiff = playerOne - playerTwo;
        if( !solids && (gameType != GAME_EIGHT_BALL || solids || stripes) ) {
            if( stripes ) {
                playerOneInfo.setText( "Stripes " );
                playerTwoInfo.setText( "Solids " );
            } else {
                playerOneInfo.setText( "" );
                playerTwoInfo.setText( "" );
            }
        } else {
            playerOneInfo.setText( "Solids " );
            playerTwoInfo.setText( "Stripes " );
        }
    }

    private final void writeSave() {
        storeState();
        if( breakShot ) {
            markNoSavedGame();
        }
        platform.saveRecord( "vegaspool", saveData );
    }

    private final void storeState() {
        int hint = portraitImage;
        if( hint == 32 ) {
            hint = 1;
        } else if( hint == 35 ) {
            hint = 2;
        } else if( hint == 38 ) {
            hint = 3;
        } else if( hint == 41 ) {
            hint = 4;
        }
        int game = hint<<9 | (solids?0x0100:0) |
                (stripes?0x0080:0) | (playerTurn?0x0040:0) |
                gameType<<3 | opponentLevel<<1;
        if( muted ) {
            game |= 0x01;
        }
        writeShort( 2, game );
        writeShort( 3, playerOneInfo.getValue()<<8 | playerTwoInfo.getValue() );//a byte for each
        writeShort( 4, cueAngle );
    }

    private final void writeShort( final int offset, final int val ) {
        final int index = offset << 1;
        saveData[index] = (byte)val;
        saveData[index+1] = (byte)(val >> 8);
    }

    private final void showMessage( String msg ) {
        message.setText( msg );
        message.setBuffer( null );
        message.moveTo( width - message.width >> 1, 4 );
        if( !message.isAttached() ) {
            attach( message );
        }
    }

    private final void showMessage( String msg, int balls ) {
        showMessage( msg );
        message.setNumber( balls );
    }

    private final void resumeGame() {
        setupCamera( !playerTurn );
        
        appendChild( scene );
        cue.setPosition( cueBall.posX, 45056, cueBall.posZ );
        
        if( playerTurn ) {
            rotateAim( readShort( 4 ) );
        }
        if( playerTurn ) {
            yaw = cueAngle;
        }
        appendChild( cue );
        appendChild( playerOneInfo );

        if( gameType != GAME_PRACTICE ) {
            appendChild( playerTwoInfo );
        }

        updateTurnDisplay();
        if( playerTurn ) {
            zoomToCueBall();
        } else {
            resetAim();
        }
        gameStarted = true;
    }
    
    public final void startGame() {
        initGame();
        waitMillis( 400 );
        if( noSavedGame() ) {
            setupTable();
            markNoSavedGame();
        } else {
            resumeGame();
        }
        showMenu( false, false );
        playLoop();
        writeSave();
        releaseResources();
        platform.exit();
    }

    private final void ballSunk( boolean me ) {
        if( me ) {
            ++ballDiff;
            playerOneInfo.increment();
        } else {
            --ballDiff;
            playerTwoInfo.increment();
            layoutLabels();
        }
    }

    private final void layoutLabels() {
        if( gameType == GAME_EIGHT_BALL && !solids && !stripes ) {
            // below player one
            playerTwoInfo.moveTo( 4, 4+playerOneInfo.height );
        } else {
            playerTwoInfo.moveTo( width - playerTwoInfo.width - 4, 4 );
        }
    }

    private final void ballReturned( boolean me ) {
        if( me ) {
            playerOneInfo.decrement();
            --ballDiff;
        } else {
            playerTwoInfo.decrement();
            layoutLabels();
            ++ballDiff;
        }
    }

    private final Label createLabel( final String text )
    {
        final Label label = new Label( text );
        label.setCapacity( 2 );
        return label;
    }

    public final boolean updateViewport()
    {
        if( super.updateViewport() ) {
            setupCamera( inHand );
            if( playerTwoInfo != null ) {
                layoutLabels();
            }
            if( !playerTurn && portrait != null ) {
                showPortrait( 32 );
            }
            if( menu != null && menu.isAttached() ) {
                layoutMenu();
            }
            if( message != null && message.isAttached() ) {
                message.moveTo( width - message.width >> 1, 0 );
            }
            return true;
        }
        return false;
    }

    // a tap on the table aims at the touched point before shooting
    private final void aimAndShoot( char key ) {
        if( playerTurn && pointerY != 0 ) {
            Vector3 v = touchToTable();

            int ball = ballAt( null, v.x, v.z );
            if( ball != -1 ) {
                showMessage( "Ball ", ball+1 );
            } else {
                message.drop();
            }
            int ax = v.x - cueBall.posX;
            int az = v.z - cueBall.posZ;
            int angle = angleOf( ax, az );
            int turn = cueAngle - angle & 0x7fff;
            if( v.x < -2387968 || v.x > 2387968 ||
                    v.z < -3174400 || v.z > 3174400 ) {
                // outside the table, drag rotates the view
                while( isActive() && isCharHeld( '\u0005' ) ) {
                    updateViewport();
                    flush();
                    if( dragY != 0 ) {
                        tiltCamera( -dragY * 16 );
                        dragY = 0;
                    }
                    if( dragX != 0 ) {
                        yaw -= dragX * 16;
                        focusCueBall();
                        dragX = 0;
                    }
                }
                return;
            }
            if( (turn < 14105 || turn > 18655) && v.y >= -32768 && v.y < 98304
                    && hypot( ax, az ) > 262144 ) {
                cueAngle = 0;
                rotateAim( angle );
                yaw = cueAngle;
                if( inHand ) {
                    zoomToCueBall();
                } else {
                    focusCueBall();
                }
                if( Panel.touchScreen ) {
                    return;
                }
                int time = platform.currentTimeMillis();
                do {
                    if( !isActive() ) {
                        break;
                    }
                    updateViewport();
                    flush();
                    if( !isCharHeld( '\u0005' ) ) {
                        return;
                    }
                } while( platform.currentTimeMillis() - time <= 200 );
            }
        }
        
        shoot( key );
    }

    private final void setupCamera( boolean reset ) {
        if( reset ) {
            cameraDistance = 4194304;
        }

        // field of view by screen aspect
        final int aspect = height*32768/width;
        if( aspect <= 22937 ) {
            setHeightScale( 21626 );
        } else if( aspect <= 24576 ) {
            setHeightScale( 23592 );
        } else if( aspect <= 32768 ) {
            setHeightScale( 21299 );
        } else {
            setHeightScale( 19660 );
        }
        if( !reset ) {
            return;
        }
        
        if( aspect < 19660 ) {
            pitch = 1820;
        } else if( aspect < 24576 ) {
            pitch = 2457;
        } else if( aspect < 32768 ) {
            pitch = 2730;
        } else {
            pitch = 3094;
        }
        lookAt( 0, 45056, -1152000 );
    }

    private final void applyCameraRotation() {
        setIdentity();
        rotateZ( pitch );
        rotateY( yaw );
    }

    private final void addShadow( final Painter mesh )
    {
        Material material = Model.findMaterial( "shadow" );
        if( material == null ) {
            final int[] pixels = resources.getEntry( 15 ).pixels;
            int i = pixels.length;
            while( --i >= 0 ) {
                pixels[i] <<= 24;
            }
            Sprite shadow = new Sprite();
            shadow.set( "shadow", pixels, 32, 32, true );
            material = Model.createMaterial( "shadow" );
            material.texture = shadow;
        }
        SpriteFrame shadowModel = this.shadowModel;
        if( shadowModel == null ) {
            shadowModel = new SpriteFrame();
            this.shadowModel = shadowModel;
            shadowModel.setQuad( 65536, material.index, -36864, 0, 36864, -36864, 0, -36864,
                    36864, 0, -36864, 36864, 0, 36864 );
        }
        final Painter shadow = new Painter();
        shadow.model = shadowModel;
        shadow.setPosition( 0, -36864, 0 );
        mesh.appendChild( shadow );
    }

    // simulates the shot, returns its cost or Integer.MAX_VALUE if it fails
    private final int estimateShotCost( int ax, int az, int cost )
    {
        if( opponentLevel < 3 ) {
            return cost;
        }
        physics.skipRolling = true;
        boolean firstHitOk = gameType != GAME_NINE_BALL;
        int result = cost;
        int impulse = cost + (cost >> 2) + 262144;
        if( impulse > 6291456 ) {
            impulse = 6291456;
        }
        int angle = cueAngleTo( cueBall, ax, az );
        int dz = sine( angle );
        int dx = cosine( angle );
        cueBall.setVelocity( mulFixed( dz, impulse ), 0, mulFixed( dx, impulse ) );
        if( spinSide != 0 ) {
            spinX = mulFixed( spinSide*dx, impulse >> 2 );
            spinY = mulFixed( spinSide*dz, impulse >> 2 );
        } else if( spinVert != 0 ) {
            spinX = mulFixed( spinVert*dz, impulse >> 2 );
            spinY = mulFixed( spinVert*dx, impulse >> 2 );
        }

        boolean moving;
        do {
            physics.solve( 100 );
            moving = cueBall.isMoving();
            if( cueBall.dropIfSunk() ) {//sunk
                result = Integer.MAX_VALUE;
            }
            cueBall.hitCushion = false;
            if( cueBall.hitBall ) {
                applySpin();
                cueBall.hitBall = false;
                for( int i = 0; i < MAX_BALL_COUNT; ++i ) {
                    if( balls[i].hitBall ) {
                        balls[i].hitBall = false;
                        if( !firstHitOk ) {
                            // first ball hit must be the lowest one
                            firstHitOk = true;
                            if( i != firstBall ) {
                                result = Integer.MAX_VALUE;
                            }
                        }
                    }
                }
            }
            for( int i = 0; i < MAX_BALL_COUNT; ++i ) {
                PoolTable ball = balls[i];
                if( ball.isMoving() ) {
                    moving = true;
                    ball.hitCushion = false;
                    ball.hitBall = false;
                    if( ball.dropIfSunk() && result != Integer.MAX_VALUE ) {
                        result >>= 1;
                        if( gameType == GAME_EIGHT_BALL ) {
                            if( i == EIGHT_BALL_ID ) {
                                result = 0;
                                int first = 0;
                                int last = 8;
                                if( solids ) {
                                    first = 8;
                                    last = MAX_BALL_COUNT;
                                }
                                for( int j = first; j < last; ++j ) {
                                    if( balls[j].parent != null ) {
                                        result = Integer.MAX_VALUE;
                                        break;
                                    }
                                }
                            }
                        } else if( gameType == GAME_NINE_BALL && i == 8 ) {
                            result = 0;
                        }
                    }
                }
            }
        } while( moving && result != Integer.MAX_VALUE );

        restoreBalls();
        physics.skipRolling = false;
        return result;
    }

    private final void applySpin() {
        cueBall.velocity.addComponents( spinX, 0, spinY );
        spinSide = 0;
        spinVert = 0;
        spinX = 0;
        spinY = 0;
    }
    
    // runs one physics step of a shot, returns false when all balls rest
    private final boolean stepShot() {
        updateViewport();
        char key = nextChar();
        if( key == '\u0005' && pointerX != 0 && menu.buttonSize != 0
                && menu.contains( pointerX, pointerY, 0 ) ) {
            playClick();
            key = '\u0006';
        }
        pointerX = 0;
        pointerY = 0;
        if( key == '\u0006' || key == '0' || key == '\b' ) {
            showMenu( key == '\b', playerTurn );
        }
        if( !isActive() ) {
            interrupted = true;
        }
        if( interrupted ) {
            return false;
        }
        physics.solve( frameMillis );

        boolean soundPlayed = false;
        if( cueBall.dropIfSunk() ) {
            foul = true;
            showMessage( "Scratch" );
            if( playerTurn ) {
                playSound( "bad_shot_3" );
            } else {
                if( width > 176 ) {
                    showPortrait( 34 );
                }
                playSound( "ball_sunk" );
            }
        } else if( cueBall.hitBall ) {
            applySpin();
            int hits = 1;
            cueBall.hitBall = false;
            for( int i = 0; i < MAX_BALL_COUNT; ++i ) {
                if( balls[i].hitBall ) {
                    ++hits;
                    balls[i].hitBall = false;
                    if( gameType == GAME_NINE_BALL && !firstHitChecked ) {
                        firstHitChecked = true;
                        if( i != firstBall ) {
                            showMessage( "Low Ball Foul" );
                            playSound( "bad_shot_3" );
                            if( !playerTurn ) {
                                showPortrait( 34 );
                            }
                            lowBallFoul = true;
                            foul = true;
                        }
                    }
                }
            }
            if( hits <= 2 ) {
                if( cueBall.speed > 1179648 ) {
                    playSound( "ball2ball", 500 );
                }
            } else {
                playSound( "cue_break" );
            }
            soundPlayed = true;
        } else if( cueBall.hitCushion ) {
            applySpin();
            cueBall.hitCushion = false;
        }
        for( int i = 0; i < MAX_BALL_COUNT; ++i ) {
            PoolTable other = balls[i];
            if( other.hitBall ) {
                other.hitBall = false;
                // one collision sound per step
                if( !soundPlayed && other.speed > 1179648 ) {
                    soundPlayed = true;
                    playSound( "ball2ball", 500 );
                }
            } else if( other.hitCushion ) {
                other.hitCushion = false;
            }
            if( other.dropIfSunk() ) {
                playSound( "ball_sunk" );
                pocketedMask |= 1 << i;
                if( gameType == GAME_EIGHT_BALL ) {
                    if( i == EIGHT_BALL_ID ) {
                        eightSunk = true;
                        turnChange = true;
                        ballSunk( playerTurn );
                    } else if( breakShot ) {
                        turnChange = true;
                        ballSunk( i <= EIGHT_BALL_ID );
                    } else if( i < EIGHT_BALL_ID ) {
                        if( !solids && !stripes ) {
                            assignGroups( !playerTurn );
                        } else if( solids ) {
                            if( playerTurn ) {
                                turnChange = true;
                            }
                            ballSunk( true );
                        } else {
                            if( !playerTurn ) {
                                turnChange = true;
                            }
                            ballSunk( false );
                        }
                    } else if( !solids && !stripes ) {
                        assignGroups( playerTurn );
                    } else if( stripes ) {
                        if( playerTurn ) {
                            turnChange = true;
                        }
                        ballSunk( true );
                    } else {
                        if( !playerTurn ) {
                            turnChange = true;
                        }
                        ballSunk( false );
                    }
                } else if( gameType == GAME_NINE_BALL ) {
                    if( i == firstBall ) {
                        do {
                            ++firstBall;
                        } while( firstBall < 9 && !balls[firstBall].isAttached() );
                    }
                    ballSunk( playerTurn );
                    turnChange = true;
                } else {
                    ballSunk( playerTurn );
                    turnChange = true;
                }
                if( !playerTurn && !foul && turnChange && width > 176 ) {
                    showPortrait( 33 );
                }
            }
        }
        drawFrame();
        waitFrame( 32 );
        return dirty;
    }

    private final boolean nextFrame() {
        if( !isActive() ) {
            interrupted = true;
            return false;
        }
        updateViewport();
        flush();
        return true;
    }

    // the first ball pocketed decides who plays solids and stripes
    private final void assignGroups( boolean playerHasStripes ) {
        turnChange = true;
        ballDiff = 0;
        playerOneInfo.setNumber( 0 );
        playerTwoInfo.setNumber( 0 );
        stripes = playerHasStripes;
        solids = !playerHasStripes;
        if( solids ) {
            playerOneInfo.setText( "Solids " );
            playerTwoInfo.setText( "Stripes " );
        } else {
            playerOneInfo.setText( "Stripes " );
            playerTwoInfo.setText( "Solids " );
        }
        layoutLabels();
        for( int i = 0; i < MAX_BALL_COUNT; i++ ) {
            if( !balls[i].isAttached() ) {
                if( i <= EIGHT_BALL_ID ) {
                    ballSunk( solids );
                } else {
                    ballSunk( stripes );
                }
            }
        }
        if( playerTurn ) {
            playerOneInfo.setShade( 32768 );
        } else {
            playerTwoInfo.setShade( 32768 );
        }
    }

    private final void showSplash() {
        // tile the background
        int shift = 128 - (width & 127) >> 1;
        for( int y = 0; y < height; y += 128 ) {
            for( int x = -shift; x < width; x += 128 ) {
                Painter tile = new Painter();
                tile.setImage( resources, 16 );
                tile.moveTo( x, y );
                appendChild( tile );
            }
        }

        Painter logo = new Painter();
        logo.setImage( resources, 17 );
        addCentered( logo );
        drawFrame();
        if( updateViewport() ) {
            drawFrame();
        }
        detachChildren();
        resources.releaseRange( 16, 17 );
    }

    // keeps the last five results
    private final void recordResult( boolean won ) {
        for( int k = 8; k > 0; k -= 2 ) {
            writeShort( 37+k, readShort( 37+k-2 ) );
            writeShort( 37+k+1, readShort( 37+k+1-2 ) );
        }
        int r = opponentLevel;
        if( won ) {
            r |= 8;
        }
        writeShort( 37, playerOneInfo.getValue()<<8 | playerTwoInfo.getValue() );
        writeShort( 38, r );
    }

    private final void showResults( boolean won ) {
        Painter box = new Painter();
        box.zIndex = -2;
        box.color = -2143272832;
        box.setSize( Label.getFont().measure( "15\t15\t- $5,000" ), 0 );
        if( won ) {
            box.addCenteredLine( "You Win!" );
        } else {
            box.addCenteredLine( "You Lose" );
        }

        StringBuffer line = new StringBuffer();
        for( int i = 0; i < 5; ++i ) {
            int scores = readShort( 37+(i<<1) );
            if( scores == 0 ) {
                box.addLine( "--\t--\t--" );
            } else {
                int result = readShort( 37+(i<<1)+1 );
                line.setLength( 0 );
                line.append( String.valueOf( scores >> 8 ) );
                line.append( '\t' );
                line.append( String.valueOf( scores & 0xff ) );
                line.append( '\t' );
                if( (result&0x08) == 0 ) {
                    line.append( "-  $" );
                } else {
                    line.append( "+ $" );
                }
                int level = result&0x07;
                if( level == 0 ) {
                    line.append( "100" );
                } else if( level == 1 ) {
                    line.append( "500" );
                } else if( level == 2 ) {
                    line.append( "1,000" );
                } else {
                    line.append( "5,000" );
                }
                box.addLine( line.toString() );
            }
        }
        addCentered( box );

        while( isActive() && !updateViewport() && !confirmPressed() ) {
            flush();
        }

        box.drop();
        box.detachChildren();
    }

    private final void updateTurnDisplay() {
        message.drop();

        if( playerTurn ) {
            playerOneInfo.setShade( 32768 );
            playerTwoInfo.setShade( 16384 );
            portrait.drop();
            layoutMenu();
        } else {
            hideMenu();
            playerOneInfo.setShade( 16384 );
            playerTwoInfo.setShade( 32768 );

            if( !portrait.isAttached() ) {
                if( ballDiff - prevBallDiff > 0 ) {
                    showPortrait( 34 );
                } else {
                    showPortrait( 32 );
                }
                prevBallDiff = ballDiff;
            } else if( platform.currentTimeMillis() - lastPortraitTime > 500 ) {
                showPortrait( 32 );
            }
        }
        if( gameType == GAME_EIGHT_BALL && !solids && !stripes ) {
            playerOneInfo.setShade( 16384 );
            playerTwoInfo.setShade( 16384 );
        }
    }

    private final void enterUnlockKey() {
        portrait.drop();
        Painter bi = new Painter();
        bi.color = -2143272832;
        int temple = 6;//key length
        bi.setSize( Label.getFont().measure( "gamehouse.example/pool/m" ), 0 );
        bi.addCenteredLine( "Buy key to unlock" );
        bi.addCenteredLine( "gamehouse.example/pool/m" );
        Label icon = bi.addField( "Enter key: ", temple+1 );
        addCentered( bi );
        
        StringBuffer dubai = new StringBuffer( "_" );
        icon.setBuffer( dubai );
        int dj = 0;//cursor

        if( Panel.touchScreen ) {
            int offsetY = bi.height + 16;
            bi.height = offsetY + 128;
            int width = bi.width;
            final int buttonX = (width >> 1) - 4;
            new Painter( bi, resources, 20, buttonX, offsetY+8 );
            new Painter( bi, resources, 21, buttonX, offsetY+128-24 );
            offsetY += 54;
            new Painter( bi, resources, 26, buttonX, offsetY );
            new Painter( bi, resources, 19, 16, offsetY );
            new Painter( bi, resources, 18, width - 16 - 8, offsetY );
        }

        while( isActive() && !updateViewport() ) {
            char key = nextChar();
            if( key == '\u0005' && pointerX != 0 && Panel.touchScreen ) {
                key = '\0';
                for( Painter b = bi.firstChild; b != null; b = b.nextSibling ) {
                    int fid = b.imageIndex;
                    if( fid != -1 && b.contains( pointerX, pointerY, 16 ) ) {
                        switch( fid ) {
                            case 18: key = '\u0002';
                                break;
                            case 19: key = '\u0001';
                                break;
                            case 20: key = '\u0003';
                                break;
                            case 21: key = '\u0004';
                                break;
                            case 26: key = '\u0005';
                                break;
                            default:
                                break;
                        }
                    }
                }
                pointerX = 0;
            }
            
            // up and down change the last digit
            boolean up = key == '\u0003';
            if( !up && key != '\u0004' ) {
                if( key == '\u0002' ) {
                    key = '0';
                }
            } else if( dj > 0 ) {
                --dj;
                char ke = dubai.charAt( dj );
                dubai.deleteCharAt( dj );
                if( up ) {
                    if( ke == '9' ) {
                        key = '0';
                    } else {
                        key = (char)(ke + 1);
                    }
                } else if( ke == '0' ) {
                    key = '9';
                } else {
                    key = (char)(ke - 1);
                }
            } else {
                key = '0';
            }
            if( key >= '0' && key <= '9' ) {
                if( dj == temple ) {
                    dubai.deleteCharAt( 0 );
                    --dj;
                }
                dubai.insert( dj++, key );
                icon.setBuffer( dubai );
            } else if( key != '\u0001' && key != '\b' && key != '\u007f' && key != '\b' ) {
                if( key == '\u0005' || key == '\n' ) {
                    if( dj > 1 ) {
                        dubai.deleteCharAt( dj );
                        if( dubai.length() == temple ) {
                            int ukey = Integer.parseInt( dubai.toString() );
                            if( ukey == readShort( 1 ) ) {
                                ++attempts;
                            } else {
                                attempts = 0;
                                writeShort( 1, ukey );
                            }
                            writeSave();
                        }
                    }
                    break;
                }
                if( key == '\u0006' ) {
                    break;
                }
            } else if( dj > 0 ) {
                --dj;
                dubai.deleteCharAt( dj );
                icon.setBuffer( dubai );
            }
            drawFrame();
            waitFrame( 64 );
        }

        bi.drop();
        bi.detachChildren();
        
        if( dubai.length() > 1 && isUnlocked() ) {
            Painter nui = new Painter();
            nui.color = -2143272832;
            nui.width = Label.getFont().measure( "support@gamehouse.example" );
            nui.addCenteredLine( "Key not recognized" );
            nui.addCenteredLine( "Please contact" );
            nui.addCenteredLine( "support@gamehouse.example" );
            addCentered( nui );
            drawFrame();
            while( isActive() && !updateViewport() ) {
                char key = nextChar();
                if( key == '\u0005' || key == '\u0006' || key == '\n' ) {
                    break;
                }
                waitFrame( 64 );
            }
            nui.drop();
            nui.detachChildren();
        }
    }

    private final void waitMillis( int delay ) {
        pointerX = 0;
        pointerY = 0;
        do {
            waitFrame( 64 );
            delay -= frameMillis;
        } while( !confirmPressed() && delay > 0 && isActive() && !updateViewport() );
    }
    
    private final void zoom( int scrollAmount ) {
        cameraDistance -= scrollAmount;
        if( cameraDistance < 1179648 ) {
            cameraDistance = 1179648;
        }
        if( cameraDistance > 7864320 ) {
            cameraDistance = 7864320;
        }
        // dark background when far out
        if( cameraDistance > 4718592 ) {
            scene.color = -16777216;
        } else {
            scene.color = 0;
        }
        focusCueBall();
    }
}
