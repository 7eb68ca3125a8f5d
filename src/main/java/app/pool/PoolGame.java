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

    boolean appended;
    boolean checked;//did we check the first ball hit for the nine ball rule yet?
    int firstBall;//lowest ball still on the table in nine ball
    int activeBall;
    PoolTable[] balls;//array of balls
    int bestCost;
    boolean inHand;
    Painter cueSprite;//mesh for cue
    int cueAngle;
    PoolTable cueBall;//object to represent cue ball
    int cameraDistance;//distance of cam from the look-at point
    int lastHintTime;
    int gameType;
    int targetAngle;
    char lastKey;
    int keyTime;
    int attempts;
    int opponentLevel;
    SegmentCache resources;//static game resources, stored in BIN format
    Panel menu;
    boolean aiming;//menu is shown in big mode
    Painter hintSprite;
    int hintFrame = 32;
    Solver tableView;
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
    boolean inputLocked;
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
        } while( !ball.u() );
        int ax = ball.dZ, az = ball.jZ;
        setAimAngle( cueAngleTo( cueBall, ax, az ) );
        showMessage( "Ball ", activeBall + 1 );
        if( !inHand ) {
            r = cueAngle;
            focusCueBall();
        }
    }
    
    private final int cueAngleTo( Painter ball, int ax, int az )
    {
        return Z( ax - ball.dZ, az - ball.jZ );
    }

    private final void placeCueBall()
    {
        showMessage( "Ball In Hand" );
        hideMenu();
        resetAim();
        cueSprite.v();
        PoolTable cb = cueBall;
        
        while( j() ) {
            U();
            char key = s();
            if( PI != 0 || QI != 0 ) {
                WI += PI;
                XI += QI;
                PI = 0;
                QI = 0;
                Vector3 p = touchToTable();
                cb.dZ = p.I;
                cb.jZ = p.C;
            }
            if( key == '\u0005' && (WI != 0 || XI != 0) ) {
                Vector3 p = touchToTable();
                cb.dZ = p.I;
                cb.jZ = p.C;
            }
            if( I( key, '\u0001' ) || I( key, '4' ) ) {
                cb.dZ -= 32768;
            } else if( I( key, '\u0002' ) || I( key, '6' ) ) {
                cb.dZ += 32768;
            }

            if( I( key, '\u0003' ) || I( key, '2' ) ) {
                cb.jZ += 32768;
            } else if( I( key, '\u0004' ) || I( key, '8' ) ) {
                cb.jZ -= 32768;
            }
            if( cb.dZ < -749568 ) {
                cb.dZ = -749568;
            } else if( cb.dZ > 749568 ) {
                cb.dZ = 749568;
            }
            // behind the head string unless the rules allow the whole table
            int max = -786432;
            if( (gameType == GAME_PRACTICE || gameType == GAME_NINE_BALL) && !breakShot ) {
                max = 1536000;
            }
            if( cb.jZ > max ) {
                cb.jZ = max;
            } else if( cb.jZ < -1536000 ) {
                cb.jZ = -1536000;
            }
            placeBall( cb, cb.dZ, cb.jZ );

            if( key == '\u0005' || key == '\u0006' || key == '\b' || key == '\n' ||
                    key == ' ' || key == '0' || key == '5' || key == '*' ) {
                break;
            }

            if( cb.u() ) {
                cb.v();
                cb.I( 0, 0, 0, 0 );
            } else {
                Z( cb );
            }
            g();
            P( 62 );
        }
        message.v();
        if( !cb.u() ) {
            Z( cb );
        }
        chooseTarget();
        cueSprite.A( cb.dZ, 45056, cb.jZ );
        rotateAim( 0 );
        Z( cueSprite );
        r = cueAngle;
        zoomToCueBall();
        h();
        layoutMenu();
    }

    // index of a ball touching the given point, or -1
    private final int findFreeSpot( PoolTable skip, int ax, int az ) {
        for( int i = 0; i < MAX_BALL_COUNT; i++ ) {
            PoolTable other = balls[i];
            if( other != skip && other.u() ) {
                int dx = other.dZ - ax;
                int dz = other.jZ - az;
                if( F( dx, dx ) + F( dz, dz ) < 165888 ) {
                    return i;
                }
            }
        }
        return -1;
    }

    private final void placeBall( PoolTable ball, int ax, int az ) {
        ball.I( 0, 0, 0 );
        for( ; findFreeSpot( ball, ax, az ) != -1; az += 32768 ) {
        }
        if( az > 1536000 ) {
            az = 1536000;
        }
        ball.A( ax, 45056, az );
    }

    // picks the ball and pocket to aim at, returns the ball index or -1
    private final int chooseTarget() {
        int first = 0;
        int last = MAX_BALL_COUNT;
        if( gameType == GAME_EIGHT_BALL ) {
            if( stripes ) {
                if( playerTurn ) {
                    first = 8;
                    last = 15;
                } else {
                    first = 0;
                    last = 7;
                }
            } else if( solids ) {
                if( playerTurn ) {
                    first = 0;
                    last = 7;
                } else {
                    first = 8;
                    last = 15;
                }
            }
            int i;
            for( i = first; i < last && !balls[i].u(); i++ ) {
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
            if( ball.u() ) {
                if( lowest == Integer.MAX_VALUE ) {
                    lowest = 2147483646;
                    best = b;
                    targetX = ball.dZ;
                    targetZ = ball.jZ;
                    if( opponentLevel == 0 && ballDiff < 0 && gameType != GAME_NINE_BALL && d() < 16384 ) {
                        break;
                    }
                }
                for( int side = 0; side < 6; side++ ) {
                    int cost = tryAimSide( ball, side );
                    if( cost != Integer.MAX_VALUE ) {
                        int ax = ball.dZ;
                        int az = ball.jZ;
                        if( !playerTurn ) {
                            int angle = targetAngle + 16384;
                            if( !playerTurn && opponentLevel < 3 && ballDiff <= -opponentLevel ) {
                                // weaker opponents miss a little
                                int error = (3 - opponentLevel) * 4 * 91;
                                if( gameType == GAME_NINE_BALL ) {
                                    error >>= 1;
                                }
                                angle += J( -error, error );
                            }
                            ax += F( 73728, M( angle ) );
                            az += F( 73728, H( angle ) );
                        }
                        if( canPlace( cueBall, ball, ax, az ) ) {
                            int shotAngle = cueAngleTo( cueBall, ax, az );
                            int cut = targetAngle - shotAngle & 0x7fff;
                            if( cut > 16384 ) {
                                cut = 32768 - cut;
                            }
                            if( cut > 4095 ) {
                                cost += 393216;
                            }
                            if( cut < 5460 ) {
                                int total = cost + Vector3.Z( cueBall.dZ - ax, 0, cueBall.jZ - az );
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
                lowest = J( 1638400, 2621440 );
                if( !playerTurn && gameType == GAME_NINE_BALL ) {
                    PoolTable ball = balls[best];
                    int ax = ball.dZ;
                    int az = ball.jZ;
                    if( !canPlace( cueBall, ball, ax, az ) ) {
                        // try a bank off the side rail
                        int bankX;
                        if( ax > 0 ) {
                            bankX = 749568 + (749568 - ax);
                        } else {
                            bankX = -749568 - (749568 + ax);
                        }
                        int bankZ = az;
                        if( canPlace( cueBall, ball, bankX, bankZ ) && estimateShotCost( bankX, bankZ, lowest ) != Integer.MAX_VALUE ) {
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
                            if( canPlace( cueBall, ball, endX, endZ ) && estimateShotCost( endX, endZ, lowest ) != Integer.MAX_VALUE ) {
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
        if( BZ == scene ) {
            BZ = scene.FZ;
            scene.DZ = null;
            Z( 0, 0, iZ, zZ );
        }
        w();
        Z( (Painter)scene );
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
                        int i = J( j+1, 8 );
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
                int ax = -c*(36864 + J(0,4096));
                for( int j = 0; j <= c; ++j ) {
                    PoolTable ball = balls[idx[js++]];
                    ball.A( ax, 45056, az );
                    ball.I( 0, 0, 0 );
                    Z( ball );
                    ax += 73728 + J(0,8192);
                }
                az += 73728 + J(0,8192);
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
                        int i = J( j+1, 13 );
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
                int ax = -row*(36864 + J(0,4096));
                for( int j = 0; j <= row; ++j ) {
                    PoolTable ball = balls[idx[js++]];
                    ball.A( ax, 45056, az );
                    ball.I( 0, 0, 0 );
                    Z( ball );
                    ax += 73728 + J(0,8192);
                }
                az += 73728 + J(0,8192);
            }
        }
        // white ball
        cueBall.A( J(-8192,8192), 45056, -1152000 );
        cueBall.I( 0, 0, 0 );
        Z( cueBall );
        cueSprite.A( cueBall.dZ, 45056, cueBall.jZ );
        rotateAim( -cueAngle );
        Z( cueSprite );

        playerTurn = true;
        eightSunk = false;
        turnChange = false;
        breakShot = true;
        foul = false;
        solids = false;
        stripes = false;
        if( gameType == GAME_EIGHT_BALL ) {
            playerOneInfo.I( "Solids " );
        } else {
            playerOneInfo.I( "" );
        }
        playerOneInfo.I( 0 );
        playerOneInfo.H( 4, 4 );
        D( playerOneInfo );
        playerTwoInfo.I( 0 );
        if( gameType == GAME_EIGHT_BALL ) {
            playerTwoInfo.I( "Stripes " );
        } else {
            playerTwoInfo.I( "" );
        }
        layoutLabels();
        if( gameType != GAME_PRACTICE ) {
            D( playerTwoInfo );
        }
        ballDiff = 0;
        prevBallDiff = 0;
        updateTurnDisplay();
        saveBalls();
        resetAim();
    }

    private final void resetAim() {
        r = 0;
        setupCamera( true );
        if( !inHand ) {
            setInHand( true );
        }
    }

    // is the path from ball to the given point free of other balls
    private final boolean canPlace( PoolTable ball,
                          PoolTable skip,//skip checking this
                          int x, int y )//position to check
    {
        int fromX = ball.dZ;
        int fromY = ball.jZ;
        for( int i = 0; i < MAX_BALL_COUNT; ++i ) {
            PoolTable b = balls[i];
            if( b.u() && b != ball && b != skip
                    && PoolTable.I( b.dZ, b.jZ, fromX, fromY, x, y ) <= 165888 ) {
                return false;
            }
        }
        return true;
    }

    // distance from ball to the given pocket, directly or off a rail
    private final int tryAimSide( PoolTable ball, int offset ) {
        int ballX = 0, ballY = 0;
        switch( offset ) {
            case 0: ballX = -819200; ballY = 1589248; break;
            case 1: ballX =  819200; ballY = 1589248; break;
            case 2: ballX = -819200; ballY = 0; break;
            case 3: ballX =  819200; ballY = 0; break;
            case 4: ballX = -819200; ballY = -1589248; break;
            case 5: ballX =  819200; ballY = -1589248; break;
            default: break;
        }
        if( canPlace( ball, null, ballX, ballY ) ) {
            int a = cueAngleTo( ball, ballX, ballY );
            targetAngle = a;//store this so we can later use it
            if( a < 0 ) {
                a = -a;
            }
            // side pockets only take balls coming in at a steep enough angle
            if( offset != 2 && offset != 3 || a >= 4095 && a <= 12285 ) {
                return Vector3.Z( ball.dZ - ballX, 0, ball.jZ - ballY );
            }
        }

        int bankX;
        if( ballX > 0 ) {
            bankX = -2248704 - ballX;
        } else {
            bankX = 2248704 - ballX;
        }
        int bankY = ballY;
        if( canPlace( ball, null, bankX, bankY ) ) {
            targetAngle = cueAngleTo( ball, bankX, bankY );
            return Vector3.Z( ball.dZ - bankX, 0, ball.jZ - bankY );
        }
        int endY;
        if( ballY > 0 ) {
            endY = -4608000 - ballY;
        } else {
            endY = 4608000 - ballY;
        }
        int endX = ballX;
        if( canPlace( ball, null, endX, endY ) ) {
            targetAngle = cueAngleTo( ball, endX, endY );
            return Vector3.Z( ball.dZ - endX, 0, ball.jZ - endY );
        }
        return Integer.MAX_VALUE;
    }

    final void playClick() {
        if( Panel.Z ) {
            D( "click" );
        }
    }

    private final void setAimAngle( int angle ) {
        cueAngle = 0;
        rotateAim( angle );
    }
    
    // moves the cue along its own direction
    private final void applyForce( int vel ) {
        final Vector3 v = CI;
        v.B( 0, 0, vel );
        cueSprite.I( v );
        cueSprite.dZ += v.I;
        cueSprite.fZ += v.Z;
        cueSprite.jZ += v.C;
    }

    private final void rotateAim( int angle ) {
        cueAngle += angle;
        cueAngle &= 0x7fff;
        
        cueSprite.l();
        cueSprite.D( 0, 0, -1638400 );
        cueSprite.Q( -546 );
        cueSprite.R( -cueAngle );

        if( inHand ) {
            return;
        }

        int diff = r - cueAngle & 0x7fff;
        if( WI != 0 ) {
            if( diff > 31676 || diff < 1092 ) {
                return;
            }
        } else if( diff > 31676 || diff < 1092 ) {
            return;
        }
        r = cueAngle;
        focusCueBall();
    }
    
    private final void shoot( char primaryKey )
    {
        interrupted = false;
        foul = false;
        pocketedMask = 0;
        checked = false;
        appended = false;
        int imp = 0;
        int dz = M( cueAngle );
        int dx = H( cueAngle );
        int sideSpinStep = spinSide;
        int topSpinStep = spinVert;

        if( playerTurn ) {
            if( !aiming && XI != 0 ) {
                // touch, pull the cue back by dragging
                int touchX = WI;
                int touchY = XI;
                boolean spinMode = false;
                int pull = 0;
                int ax;
                int y;
                int az;
                do {
                    int speed = this.sI;
                    if( speed > 100 ) {
                        speed = 100;
                    }
                    ax = cueBall.dZ;
                    y = 45056;
                    az = cueBall.jZ;
                    if( sideSpinStep != 0 ) {
                        ax += sideSpinStep*dx >> 1;
                        az -= sideSpinStep*dz >> 1;
                    } else {
                        // top and back spin by raising or lowering the cue
                        y += topSpinStep*32768 / 2;
                    }
                    if( spinMode ) {
                        int sx = PI;
                        if( sx < 0 ) {
                            sx = -sx;
                        }
                        int sy = QI;
                        if( sy < 0 ) {
                            sy = -sy;
                        }

                        boolean staleSpinCommit = false;
                        if( sx > sy ) {
                            if( PI < -1 ) {
                                if( sideSpinStep == 1 ) {
                                    staleSpinCommit = true;
                                } else {
                                    showMessage( "Left spin" );
                                    sideSpinStep = -1;
                                    topSpinStep = 0;
                                }
                            } else if( sx > 1 ) {
                                if( sideSpinStep == -1 ) {
                                    staleSpinCommit = true;
                                } else {
                                    showMessage( "Right spin" );
                                    sideSpinStep = 1;
                                    topSpinStep = 0;
                                }
                            }
                        } else if( QI < -1 ) {
                            if( topSpinStep == -1 ) {
                                staleSpinCommit = true;
                            } else {
                                showMessage( "Top spin" );
                                sideSpinStep = 0;
                                topSpinStep = 1;
                            }
                        } else if( sy > 1 ) {
                            if( topSpinStep == 1 ) {
                                staleSpinCommit = true;
                            } else {
                                showMessage( "Back spin" );
                                sideSpinStep = 0;
                                topSpinStep = -1;
                            }
                        }
                        if( staleSpinCommit ) {
                            showMessage( "No spin" );
                            sideSpinStep = 0;
                            topSpinStep = 0;
                        }
                        touchX += PI;
                        touchY += QI;
                        PI = 0;
                        QI = 0;

                        cueSprite.A( ax, y, az );
                        applyForce( -pull );
                        spinSide = sideSpinStep;
                        spinVert = topSpinStep;
                    } else {
                        // commit vertical move
                        if( QI != 0 ) {
                            int delta = QI*speed*(iZ < 320 ? 256 : 128);
                            pull += delta;
                            if( pull > 1048576 ) {
                                delta -= pull - 1048576;
                                pull = 1048576;
                            }
                            if( pull < 0 ) {
                                if( pull < -32768 && PI >= -1 && PI <= 1 ) {
                                    // pushing past the ball switches to spin selection
                                    showMessage( "No spin" );
                                    spinMode = true;
                                }
                                pull = 0;
                                cueSprite.A( ax, y, cueBall.jZ );
                            } else {
                                message.v();
                                applyForce( -delta );
                            }
                            QI = 0;
                        }
                        // commit horizontal move
                        if( PI != 0 ) {
                            cueSprite.A( ax, y, cueBall.jZ );
                            rotateAim( -PI*speed >> (iZ < 320 ? 1 : 2) );
                            applyForce( -pull );
                            dz = M( cueAngle );
                            dx = H( cueAngle );

                            if( inHand ) {
                                int diff = r - cueAngle & 0x7fff;
                                if( diff <= 31676 && diff >= 1092 ) {
                                    setInHand( false );
                                    r = cueAngle;
                                    zoomToCueBall();
                                }
                            }
                            PI = 0;
                        }
                    }
                } while( nextFrame() && C( primaryKey ) );

                if( pull <= 131072 ) {
                    // cancel shot if the cue was not pulled back far enough
                    cueSprite.A( ax, y, az );
                    layoutMenu();
                    if( !inHand && r != cueAngle ) {
                        r = cueAngle;
                        focusCueBall();
                    }
                    return;
                }
            
                imp = pull*6;
                if( imp > 6291456 ) {
                    imp = 6291456;
                }
                dz = M( cueAngle );
                dx = H( cueAngle );
            } else {
                // keys, power grows while the key is held
                do {
                    int frc = this.sI*512;
                    char key = s();
                    int fs = frc >> 2;
                    switch( key ) {
                        case '\u0001':
                        case '4':
                            cueSprite.dZ -= F( dx, fs );
                            cueSprite.jZ += F( dz, fs );
                            sideSpinStep = -1;
                            topSpinStep = 0;
                            break;
                        case '\u0002':
                        case '6':
                            cueSprite.dZ += F( dx, fs );
                            cueSprite.jZ += F( dz, fs );
                            sideSpinStep = 1;
                            topSpinStep = 0;
                            break;
                        case '\u0003':
                        case '2':
                            cueSprite.fZ += fs;
                            sideSpinStep = 0;
                            topSpinStep = 1;
                            break;
                        case '\u0004':
                        case '8':
                            cueSprite.fZ -= fs;
                            sideSpinStep = 0;
                            topSpinStep = -1;
                            break;
                        default:
                            break;
                    }

                    imp += frc*6;
                    if( imp > 6291456 ) {
                        imp = 6291456;
                        break;
                    }
                    applyForce( -frc );
                } while( nextFrame() && C( primaryKey ) );
            }
        } else {
            // opponent
            waitMillis( 500 );
            int cost = bestCost;
            int max = cost + ((cost >> 2) + 262144);
            while( true ) {
                int frc = this.sI*512;
                imp += frc*6;
                if( imp > 6291456 ) {
                    int limit = 6291456;
                } else {
                    applyForce( -frc );
                    if( nextFrame() && imp < max ) {
                        continue;
                    }
                }
                imp = max;
                break;
            }
        }
        if( interrupted ) {
            return;
        }
        if( playerTurn ) {
            message.v();
            hideMenu();
        }
        D( "cue_shoot" );
        cueSprite.A( cueBall.dZ, 45056, cueBall.jZ );
        rotateAim( 0 );
        
        cueBall.I( F( dz, imp ), topSpinStep == -1 ? imp >> 1 : 0, F( dx, imp ) );

        int spin = imp >> 2;
        if( sideSpinStep != 0 ) {
            spinX = F( sideSpinStep*dx, spin );
            spinY = F( sideSpinStep*dz, spin );
        } else if( topSpinStep != 0 ) {
            spinX = F( topSpinStep*dz, spin );
            spinY = F( topSpinStep*dx, spin );
        }
        
        for( int time = 0; advanceTurn() && time < 500 && !YI; time += this.sI ) {
        }
        if( iZ < 240 || zZ < 214 ) {
            hintSprite.v();
        }
        if( interrupted ) {
            return;
        }
        F( cueSprite );
        while( advanceTurn() ) {
            if( YI && !inHand ) {
                resetAim();
            }
        }
        while( advanceTurn() ) {
        }
        spinSide = 0;
        spinVert = 0;
        spinX = 0;
        spinY = 0;
        if( interrupted ) {
            return;
        }
        if( gameType == GAME_NINE_BALL && !checked && !foul ) {
            // nothing was hit
            showMessage( "Low Ball Foul" );
            D( "bad_shot_3" );
            if( !playerTurn ) {
                showHint( 34 );
            }
            foul = true;
            appended = true;
            g();
            waitMillis( 250 );
        }
        if( foul ) {
            turnChange = false;
            eightSunk = false;
            placeBall( cueBall, J( -32768, 32768 ), -1152000 );
            if( !cueBall.u() ) {
                Z( cueBall );
            }
            // balls pocketed on a foul are spotted again
            int az = 768000;
            if( gameType == GAME_NINE_BALL ) {
                if( (pocketedMask & 0x100) != 0 ) {
                    PoolTable b = balls[8];
                    placeBall( b, J( -8192, 8192 ), az );
                    az = b.jZ + 73728;
                    Z( b );
                    ballReturned( playerTurn );
                }
            } else {
                for( int b = 0; b < MAX_BALL_COUNT; b++ ) {
                    if( (pocketedMask & 1 << b) != 0 ) {
                        PoolTable p = balls[b];
                        placeBall( p, J( -8192, 8192 ), az );
                        az = p.jZ + 73728;
                        Z( p );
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

        if( playerOneInfo.C() != 0 && isUnlocked() ) {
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
        
        if( !playerTurn && !hintSprite.u() ) {
            hideMenu();
            if( gameType != GAME_EIGHT_BALL || stripes || solids ) {
                playerOneInfo.T( 16384 );
                playerTwoInfo.T( 32768 );
            }
            resetAim();
            if( ballDiff-prevBallDiff > 0 ) {
                showHint( 34 );
            } else {
                showHint( 32 );
            }
            g();
        }

        int t;
        if( gameType == GAME_STRAIGHT && (playerOneInfo.C() >= 8 || playerTwoInfo.C() >= 8) ) {
            t = -1;
        } else {
            t = chooseTarget();
        }
        boolean nineSunk = gameType == GAME_NINE_BALL && !balls[8].u();

        if( t != -1 && !eightSunk && !nineSunk ) {
            if( turnChange ) {
                turnChange = false;
                if( playerTurn && gameType != GAME_PRACTICE ) {
                    D( "good_shot" );
                }
            }
            updateTurnDisplay();
            if( playerTurn ) {
                r = cueAngle;
                zoomToCueBall();
            } else {
                resetAim();
            }
            if( playerTurn && foul ) {
                placeCueBall();
            }
            if( !cueSprite.u() ) {
                Z( cueSprite );
            }
            cueSprite.A( cueBall.p(), 45056, cueBall.q() );
            return;
        }
        // game over
        if( gameType != GAME_PRACTICE ) {
            boolean playerMadeIt = false;
            if( gameType == GAME_EIGHT_BALL ) {
                playerMadeIt = playerTurn && t == -1 ||
                        !playerTurn && eightSunk && t != -1;
            } else if( gameType == GAME_NINE_BALL ) {
                playerMadeIt = playerTurn;
            } else {
                playerMadeIt = ballDiff > 0;
            }
            if( eightSunk && t != -1 ) {
                showMessage( "8 Ball" );
            } else if( nineSunk && t != -1 ) {
                showMessage( "9 Ball Sunk" );
            } else {
                message.v();
            }
            if( playerMadeIt ) {
                D( "title_music_option2" );
                showHint( 34 );
            } else {
                D( "title_music_option2" );
                showHint( 33 );
            }
            resetAim();
            recordResult( playerMadeIt );
            showResults( playerMadeIt );
        }
        setupTable();
    }

    public final void releaseResources() {
        Model.Z();
        PoolTable.F = null;
    }

    private final boolean isUnlocked() {
        return false;
    }

    // true when there is no saved game to resume
    private final boolean isDone() {
        return !inputLocked && readShort( 5 ) == 32767;
    }

    private final void rotateView( int da )
    {
        r += da;
        focusCueBall();
    }

    private final void showHelp() {
        QI = 0;
        Label help = new Label();
        help.U( -2143272832 );
        help.X( -2 );
        int textWidth = 228;
        if( textWidth > iZ ) {
            textWidth = iZ - 12;
        }
        help.S( textWidth, 0 );
        if( Panel.Z ) {
            help.I( OI, "helptouch.txt" );
        } else {
            help.I( OI, "help.txt" );
        }
        textWidth += 12;
        help.S( textWidth, help.m() );

        B( help );
        final int dy = (help.r() >> 15) + textWidth - 12;

        Painter up = new Painter();
        up.I( resources, 22 );
        up.H( dy, 6 );
        up.X( -3 );
        Z( up );
        final Painter upSb = new Painter();
        upSb.I( resources, 20 );
        upSb.H( dy, 64 );
        upSb.X( -3 );
        final Painter downSb = new Painter();
        downSb.I( resources, 21 );
        downSb.H( dy, zZ - 10 );
        downSb.X( -3 );

        final int sbdy = iZ - textWidth << 14;
        int sby = 0;
        help.K( sbdy, sby );
        final int l = Label.Z().I();
        final int slim = (zZ / l - 1) * l << 15;
        while( j() && !U() ) {
            // scroll up button
            if( sby < 0 ) {
                if( !upSb.u() ) {
                    Z( upSb );
                }
            } else {
                upSb.v();
            }

            // scroll down button
            int bottom = (sby >> 15) + help.m();
            if( bottom > zZ ) {
                if( !downSb.u() ) {
                    Z( downSb );
                }
            } else {
                downSb.v();
            }
            
            g();
            P( 64 );
            char c = s();
            if( WI != 0 ) {
                if( c == '\u0005' ) {
                    boolean nearSb = WI > dy - 24 && WI < dy + 32;
                    if( nearSb && upSb.u()
                            && XI >= upSb.QZ
                            && XI < upSb.TZ + 24 ) {
                        c = '\u0003';
                    } else if( nearSb && downSb.u()
                            && XI > downSb.QZ - 24
                            && XI < downSb.TZ + 24 ) {
                        c = '\u0004';
                    } else if( !nearSb || XI <= up.QZ - 6
                            || XI >= up.TZ + 24 ) {
                        c = '\0';
                    }
                }
                WI = 0;
                if( c != '\0' ) {
                    playClick();
                    QI = 0;
                }
            }

            // scroll up
            if( c == '2' || c == '\u0003' || c == '\u0001' ) {
                if( sby < 0 ) {
                    sby += slim;
                    if( sby > 0 ) {
                        sby = 0;
                    }
                }
                help.K( sbdy, sby );
                continue;
            }
            // scroll down
            if( c == '8' || c == '\u0004' || c == '\u0002' ) {
                if( bottom > zZ ) {
                    sby -= slim;
                }
                help.K( sbdy, sby );
                continue;
            }
            if( QI != 0 ) {
                sby += QI << 15;
                final int nslim = zZ - help.m() << 15;
                if( sby > 0 ) {
                    sby = 0;
                } else if( sby < nslim ) {
                    sby = nslim;
                }
                help.K( sbdy, sby );
                PI = 0;
                QI = 0;
                continue;
            }
            if( c != '\0' ) {
                break;
            }
        }
        F( help );
        up.v();
        upSb.v();
        downSb.v();
    }

    private final void initGame() {
        int buttonSize = 0;
        if( Panel.Z && iZ >= 240 ) {
            Panel.Z = true;
            if( iZ >= 176 && zZ >= 176 ) {
                if( iZ >= 294 && zZ >= 294 ) {
                    buttonSize = 72;
                } else {
                    buttonSize = 48;
                }
            }
        }
        gameType = GAME_STRAIGHT;
        BitmapFont font = new BitmapFont();
        String fontPath;
        if( iZ >= 240 && zZ > 160 ) {
            fontPath = "f16.bin";
        } else {
            buttonSize = 0;
            fontPath = "f10.bin";
        }
        
        if( !font.I( OI, fontPath ) ) {
            C( fontPath );
        }
        Label.I( font );
        Label.C( -1 );
        Panel.C( -2143272832 );
        Painter.IZ = 2;
        
        resources = new SegmentCache( OI, "app", 0 );
        showSplash();

        playerOneInfo = createLabel( "" );
        playerTwoInfo = createLabel( "" );
        loadSave();
        
        playerOneInfo.H( 4, 4 );
        layoutLabels();
        hintSprite = new Painter();
        hintSprite.X( -1 );
        tableView = new Solver();

        Model.I( "p3d", resources );
        cueSprite = B( "cue" );
        cueSprite.ZZ.i = true;
        cueBall = new PoolTable();
        I( "ball_42_80", cueBall );
        cueBall.ZZ.K = 36864;
        cueBall.ZZ.i = true;
        addShadow( cueBall );
        randomizeBall( cueBall, 0 );
        
        // every ball shares the cue ball mesh with its own texture
        balls = new PoolTable[MAX_BALL_COUNT];
        for( int i = MAX_BALL_COUNT - 1; i >= 0; i-- ) {
            PoolTable ball = new PoolTable();
            addShadow( ball );
            ball.D = resources.I( i ).Z;
            ball.ZZ = cueBall.ZZ;
            balls[i] = ball;
            tableView.I( ball );
            randomizeBall( ball, i+1 );
            if( ball.u() ) {
                firstBall = i;
            }
        }

        tableView.I( cueBall );

        if( cueBall.dZ == 0 && cueBall.jZ == 0
                && balls[0].dZ == 0 && balls[0].jZ == 0 ) {
            markNoSavedGame();
        } else if( !playerTurn ) {
            chooseTarget();
        }
        
        scene = new SoftwareRenderer();
        w = scene;
        scene.ZI = true;
        scene.X( Integer.MAX_VALUE );
        scene.Z( B( "pooltable" ) );
        final Painter s = B( "room5" );
        s.ZZ.C( 114688 );
        scene.Z( s );
        s.fZ = -786432;

        message = new Label();
        message.Z( 2 );

        menu = new Panel();
        if( buttonSize != 0 ) {
            // touch buttons
            Panel.I = resources;
            menu.B = buttonSize;
            menu.JZ = 0;
            menu.I( 48, 23 );
            menu.I( 50, 20 );
            menu.I( 49, 24 );
            menu.I( 56, 21 );
            menu.I( 55, 25 );
            menu.I( 52, 19 );
            menu.I( 54, 18 );
            menu.I( 53, 26 );
        } else {
            menu.I( "0 Menu" );
            menu.I( "2 Up", 20 );
            menu.I( "8 Down", 21 );
            menu.I( "4 Left", 19 );
            menu.I( "5 Shoot" );
            menu.I( "6 Right", 18 );
            menu.I( "1 In" );
            menu.I( "7 Out" );
            if( !Panel.Z ) {
                menu.I( "3 Raise" );
                menu.I( "9 Lower" );
            }

            if( Panel.Z ) {
                enlargeButtons( menu );
            }
        }
    }

    private final boolean confirmPressed()
    {
        char c = s();
        if( c == '\0' ) {
            return false;
        }
        if( c < '\u0005' ) {
            return false;
        }
        if( WI != 0 ) {
            playClick();
        }
        return true;
    }

    private final void focusCueBall() {
        if( inHand ) {
            setInHand( false );
        }
        lookAt( cueBall.dZ, cueBall.fZ, cueBall.jZ );
    }

    private final void zoomToCueBall() {
        x = 1820;
        cameraDistance = 2359296;
        focusCueBall();
    }

    private final void lookAt( int ax, int y, int az ) {
        applyCameraRotation();
        final Vector3 v = CI;
        v.B( 0, 0, cameraDistance );
        I( v );
        dZ = ax + v.I;
        fZ = y + v.Z;
        jZ = az - v.C;
    }

    // rebuilds the panel items as large touch buttons
    private final void enlargeButtons( Panel un ) {
        int width = iZ;
        if( !Panel.Z && (width <= 176 || zZ < 240) ) {
            return;
        }

        Painter bal = un.I();
        Painter bo = un.BZ;
        un.BZ = null;
        un.JZ = 0;
        int id = 27;
        if( un.iZ > 60 ) {
            id = 28;
        }
        int border = 64512;

        int fw = zZ;
        if( Panel.Z && fw > width ) {
            fw = width;
        }
        int h = (fw << 15) / un.zZ;
        if( h < 32768 ) {
            h = 32768;
        } else if( h > 98304 ) {
            h = 98304;
        }

        Painter next;
        for( ; bo != null; bo = next ) {
            final Painter oui = new Painter();
            oui.EZ = bo.EZ;
            un.D( oui );
            if( bo == bal ) {
                bal = null;
                un.C = oui;
            }

            final Painter r = new Painter();
            r.I( resources, id );

            final int w = r.iZ;
            un.iZ = r.iZ;
            oui.iZ = w;
            oui.zZ = r.zZ;
            final int e = F( h, bo.XZ ) >> 15;
            oui.H( 0, e );
            un.zZ = e + r.zZ;

            next = bo.FZ;
            int icon = bo.KZ;
            int shift = 0;
            if( icon != -1 ) {
                // replace the text with its icon
                int cz = bo.CZ;
                bo.DZ = null;
                int ez = bo.EZ;
                bo = new Painter();
                bo.EZ = ez;
                bo.I( resources, icon );
                bo.CZ = cz;
            } else {
                shift = -1;
            }
            bo.H( w - bo.iZ >> 1, (r.zZ - bo.zZ + 1 >> 1) + shift );

            r.X( 1 );
            oui.Z( r );
            bo.DZ = null;
            oui.Z( bo );
        }
    }
    
    private final char handleMenuKey( char primaryKey ) {
        final char p = menuKey( menu, primaryKey );
        switch( p ) {
            case '\u0003':
            case '\u0004':
                return '\0';
            case '\u0006':
            case '\b':
            case '0':
                showMenu( p == '\b', false );
                aiming = false;
                layoutMenu();
                return '\0';
            case '\n':
            case ' ':
            case '5':
                return primaryKey;
            case 'h':
                aiming = false;
                layoutMenu();
                return '\0';
            default:
                return p;
        }
    }
    
    private final void layoutMenu() {
        Panel panel = menu;
        if( panel == null ) {
            return;
        }
        final int mode = panel.B;
        if( mode == 0 && panel.C() == 0 ) {
            panel.I( 57 );
        }

        int stage;
        if( mode != 0 ) {
            stage = 0;
            panel.E( iZ, zZ );
            if( !panel.u() ) {
                Z( panel );
            }
        } else {
            stage = iZ - panel.o();
        }
        
        int ax;
        if( aiming ) {
            ax = zZ - panel.m();
        } else if( mode != 0 ) {
            int off = panel.BZ.WZ >> 15;
            panel.BZ.H( off, 0 );
            panel.iZ = mode;
            ax = zZ - mode - off;
        } else {
            ax = zZ - panel.BZ.m() - (panel.BZ.XZ >> 14);
        }

        if( mode == 0 && !panel.u() ) {
            Z( panel );
        }

        panel.H( stage, ax );
    }

    private final char menuKey( Panel m, char key ) {
        char who = m.I( key, WI, XI );
        if( who >= ' ' && (WI != 0 || XI != 0) && !a() ) {
            WI = 0;
            XI = 0;
            PI = 0;
            QI = 0;
            if( key == '\u0005' ) {
                playClick();
            }
            g();
        }
        return who;
    }
    
    private final void showMenu( boolean set, boolean canUndo )
    {
        boolean done = isUnlocked();
        if( done ) {
            canUndo = false;
        }
        menu.v();
        Panel m = new Panel();

        m.I( "New Game" );
        m.I( 78 );
        if( !isDone() ) {
            m.I( "Resume" );
            m.I( 82 );
        }
        if( canUndo ) {
            m.I( "Undo Shot" );
        }
        if( bI ) {
            m.I( "Sound: Off" );
        } else {
            m.I( "Sound: On" );
        }
        m.I( "Help" );
        m.I( "About" );
        if( done ) {
            m.I( "Unlock" );
        }
        m.I( "Exit" );
        if( set ) {
            m.I( 69 );
        }
        enlargeButtons( m );
        B( m );
        
        while( j() ) {
            if( U() ) {
                m.v();
                B( m );
            }

            switch( menuKey( m, s() ) ) {
                case '\u0006':
                case '0':
                case 'R':
                    inputLocked = true;
                    m.v();
                    m.x();
                    aiming = false;
                    layoutMenu();
                    return;
                case '\b':
                    if( !set ) {
                        set = true;
                        m.I( 69 );
                        break;
                    }
                    // second press exits
                case 'E':
                    interrupted = true;
                    fI = true;
                    break;
                case 'A':
                    {
                        Painter p = new Painter();
                        p.X( -2 );
                        p.U( -2143272832 );
                        p.J( "Vegas Pool Sharks 1.07" );
                        p.J( "Copyright 2009" );
                        p.J( "GameHouse" );
                        p.J( "All rights reserved" );
                        m.v();
                        B( p );
                        while( j() && !confirmPressed() && !U() ) {
                            h();
                        }
                        p.v();
                        p.w();
                        B( m );
                        break;
                    }
                case 'H':
                    m.v();
                    showHelp();
                    B( m );
                    break;
                case 'N':
                    m.v();
                    inputLocked = true;
                    m.v();
                    if( chooseGame() ) {
                        m.x();
                        return;
                    }
                    B( m );
                    break;
                case 'S':
                    {
                        bI = !bI;
                        Label item = m.Z();
                        if( bI ) {
                            item.I( "Sound: Off" );
                        } else {
                            item.I( "Sound: On" );
                        }
                        if( !canUndo ) {
                            writeSave();
                        }
                        break;
                    }
                case 'U':
                    m.v();
                    m.x();
                    if( canUndo ) {
                        undoShot();
                        if( !cueSprite.u() ) {
                            Z( cueSprite );
                        }
                        cueSprite.A( cueBall.p(), 45056, cueBall.q() );
                        message.v();
                        if( !breakShot ) {
                            r = cueAngle;
                            zoomToCueBall();
                        }
                        interrupted = true;
                        inputLocked = true;
                        aiming = false;
                        layoutMenu();
                    } else if( done ) {
                        enterUnlockKey();
                    }
                    return;
                default:
                    break;
            }
            h();
        }
        m.v();
        m.x();
    }

    private final void hideMenu() {
        if( menu.B == 0 ) {
            menu.v();
        } else if( aiming ) {
            aiming = false;
            layoutMenu();
            aiming = true;
        }
    }

    private final void chooseOpponent() {
        Panel op = new Panel();
        op.I( "Shana\t$100" );
        op.I( "Shawn\t$500" );
        op.I( "Sharon\t$1,000" );
        op.I( "Shemp\t$5,000 " );
        
        boolean sel = hintFrame != 0;
        if( sel ) {
            op.I( "Visible: On" );
        } else {
            op.I( "Visible: Off" );
        }
        op.Z( opponentLevel );
        enlargeButtons( op );
        B( op );
        boolean rob = false;
        while( !rob && j() ) {
            if( U() ) {
                op.v();
                B( op );
            }
            char pq = menuKey( op, s() );
            int l = op.C();
            if( l < 4 ) {
                opponentLevel = l;
                if( l == 0 ) {
                    hintFrame = 32;
                } else if( l == 1 ) {
                    hintFrame = 35;
                } else if( l == 2 ) {
                    hintFrame = 38;
                } else {
                    hintFrame = 41;
                }
            }
            showHint( 32 );
            switch( pq ) {
                case '\u0006':
                case '\b':
                case 'S':
                    if( !sel ) {
                        hintFrame = 0;
                    }
                    rob = true;
                    break;
                case 'V':
                    {
                        sel = !sel;
                        Label item = op.Z();
                        if( sel ) {
                            item.I( "Visible: On" );
                            break;
                        }
                        item.I( "Visible: Off" );
                        break;
                    }
                default:
                    break;
            }
            h();
        }
        op.v();
        op.x();
    }

    private final boolean chooseGame() {
        final boolean visible = hintSprite.u();
        showHint( 32 );
        
        Panel m = new Panel();
        m.I( "Straight Pool" );
        m.I( "Eight Ball" );
        m.I( "Nine Ball" );
        m.I( "Practice" );
        if( gameType == GAME_STRAIGHT ) {
            m.I( 83 );
        } else if( gameType == GAME_EIGHT_BALL ) {
            m.I( 69 );
        } else if( gameType == GAME_NINE_BALL ) {
            m.I( 78 );
        } else {
            m.I( 80 );
        }
        m.I( "Opponent" );
        m.I( "Back" );
        enlargeButtons( m );
        B( m );
        boolean rob = false;
        while( !rob && j() ) {
            if( U() ) {
                m.v();
                B( m );
            }
            char pq = menuKey( m, s() );
            m.Z();
            switch( pq ) {
                case '\u0006':
                case '\b':
                case '0':
                case 'B':
                    m.v();
                    m.x();
                    if( !visible ) {
                        hintSprite.v();
                    }
                    return false;
                case 'E':
                    gameType = GAME_EIGHT_BALL;
                    rob = true;
                    break;
                case 'N':
                    gameType = GAME_NINE_BALL;
                    rob = true;
                    break;
                case 'O':
                    m.v();
                    chooseOpponent();
                    B( m );
                    break;
                case 'P':
                    gameType = GAME_PRACTICE;
                    rob = true;
                    break;
                case 'S':
                    gameType = GAME_STRAIGHT;
                    rob = true;
                    break;
                default:
                    break;
            }
            h();
        }

        D( "title_music_option2" );
        m.v();
        m.x();
        hintSprite.v();
        interrupted = true;
        setupTable();
        return true;
    }

    // table position under the touch point
    private final Vector3 touchToTable() {
        int z = 32768;
        int index = XI*iZ + WI;
        if( index >= 0 && index < zI.length ) {
            z = L( NI[index] );
        }

        final int a = z / q;
        final int dx = (WI - (y >> 15)) * a;
        final int dy = -(XI - (II >> 15)) * a;

        final Matrix m = LZ;
        m.l();
        m.R( r );
        m.Q( x );
        final Vector3 v = CI;
        v.B( dx, dy, z );
        m.Z( v, v );
        v.I( dZ, fZ, jZ );
        return v;
    }

    private final void markNoSavedGame() {
        writeShort( 5, 32767 );
    }

    private final void showHint( int msg ) {
        if( hintFrame == 0 ) {
            return;
        }
        if( !hintSprite.u() ) {
            Z( hintSprite );
        }
        hintSprite.I( resources, hintFrame + (msg - 32) );
        int width = iZ;
        if( width > 176 ) {
            width -= 32;
        }
        int y = zZ - (hintSprite.zZ - hintSprite.bZ);
        int x = iZ - hintSprite.iZ + hintSprite.cZ;
        if( iZ > 320 && iZ > zZ ) {
            x -= 60;
        } else if( iZ == 320 ) {
            x -= 30;
        }
        hintSprite.H( x, y );
        lastHintTime = OI.C();
    }

    private final void tiltCamera( int da ) {
        x += da;
        if( x < 819 ) {
            x = 819;
        } else if( x > 8190 ) {
            x = 8190;
        }
        focusCueBall();
    }

    private final void playLoop() {
        int menuMode = menu.B;

        if( playerTurn ) {
            layoutMenu();
        }
        while( j() ) {
            U();
            menu.A( WI, XI );
            
            // held keys repeat
            char key = s();
            if( key == '\0' && playerTurn ) {
                if( C( '\u0001' ) ) {
                    key = '\u0001';
                } else if( C( '4' ) ) {
                    key = '4';
                } else if( C( '\u0002' ) ) {
                    key = '\u0002';
                } else if( C( '6' ) ) {
                    key = '6';
                } else if( C( '\u0005' ) && aiming ) {
                    Painter menuItem = menu.I();
                    if( menuItem != null ) {
                        key = (char)menuItem.n();
                        if( key != '4' && key != '6' ) {
                            key = '\0';
                        }
                    }
                }
                if( key != '\0' ) {
                    if( OI.C() - keyTime < 200 ) {
                        key = '\0';
                    }
                } else {
                    lastKey = '\0';
                }
            }
            while( true ) {
                if( key == '\0' ) {
                    if( playerTurn || !j() ) {
                        WI = 0;
                        XI = 0;
                        h();
                        break;
                    }
                    // the opponent always shoots
                    key = '\u0005';
                }
                if( key != '\0' ) {
                    if( key == '\u0005' && WI != 0 ) {
                        if( ( breakShot || foul || gameType == GAME_PRACTICE ) &&
                                cueBall.J( WI, XI, 0 ) ) {
                            key = '*';
                        }

                        if( menu.G( WI, XI ) ) {
                            if( !aiming ) {
                                WI = 0;
                                XI = 0;
                                aiming = true;
                                layoutMenu();
                                key = '\0';
                                playClick();
                            }
                        } else if( playerTurn && aiming && XI < zZ - menuMode
                                && WI > menuMode && WI < iZ - menuMode ) {
                            aiming = false;
                            layoutMenu();
                        }
                    }
                    if( aiming ) {
                        key = handleMenuKey( key );
                    }

                    if( key != lastKey ) {
                        lastKey = key;
                        keyTime = OI.C();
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
                            r = cueAngle;
                            zoomToCueBall();
                            break;
                        }
                        if( cueAngle != r ) {
                            r = cueAngle;
                            focusCueBall();
                            break;
                        }
                        selectBall( -1 );
                        break;
                    case '\u0005':
                    case '\n':
                    case ' ':
                    case '5':
                        topSpinStep( key );
                        break;
                    case '\u0006':
                    case '\b':
                    case '0':
                        aiming = true;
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

                key = s();
            }
        }
    }

    // places a ball at its saved position
    private final void randomizeBall( PoolTable ball, int i ) {
        int offset = 5 + (i<<1);
        ball.A( readSignedShort( offset ) << 9, 45056,
                readSignedShort( offset+1 ) << 9 );
        if( ball.dZ < 3276800 ) {
            Z( ball );
        }
    }
    
    private final void undoShot() {
        restoreBalls();
        loadState();

        foul = false;
        checked = false;
        appended = false;
    }

    private final void restoreBalls() {
        randomizeBall( cueBall, 0 );
        cueBall.I( 0, 0, 0 );
        for( int i = MAX_BALL_COUNT - 1; i >= 0; i-- ) {
            PoolTable ball = balls[i];
            ball.v();
            ball.I( 0, 0, 0 );
            randomizeBall( ball, i + 1 );
            if( ball.u() ) {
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
        int ax = ball.dZ;
        int az = ball.jZ;
        if( !ball.u() ) {
            // off the table
            ax = 3276800;
        }
        writeShort( offset, ax >> 9 );
        writeShort( offset+1, az >> 9 );
    }

    private final void loadSave() {
        saveData = new byte[94];
        if( OI.I( "vegaspool", saveData ) ) {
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
            hintFrame = 32;
        } else if( hint == 2 ) {
            hintFrame = 35;
        } else if( hint == 3 ) {
            hintFrame = 38;
        } else if( hint == 4 ) {
            hintFrame = 41;
        } else {
            hintFrame = 0;
        }
        gameType = game>>3 & 7;
        opponentLevel = game>>1 & 3;
        if( (game&0x01) != 0 ) {
            bI = true;
        }
        final int scores = readShort( 3 );
        final int playerTwo = scores&0xff;
        final int playerOne = scores>>8;
        playerOneInfo.I( playerOne );
        playerTwoInfo.I( playerTwo );
        ballDiff = playerOne - playerTwo;
        if( !solids && (gameType != GAME_EIGHT_BALL || solids || stripes) ) {
            if( stripes ) {
                playerOneInfo.I( "Stripes " );
                playerTwoInfo.I( "Solids " );
            } else {
                playerOneInfo.I( "" );
                playerTwoInfo.I( "" );
            }
        } else {
            playerOneInfo.I( "Solids " );
            playerTwoInfo.I( "Stripes " );
        }
    }

    private final void writeSave() {
        storeState();
        if( breakShot ) {
            markNoSavedGame();
        }
        OI.Z( "vegaspool", saveData );
    }

    private final void storeState() {
        int hint = hintFrame;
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
        if( bI ) {
            game |= 0x01;
        }
        writeShort( 2, game );
        writeShort( 3, playerOneInfo.C()<<8 | playerTwoInfo.C() );//a byte for each
        writeShort( 4, cueAngle );
    }

    private final void writeShort( final int offset, final int val ) {
        final int index = offset << 1;
        saveData[index] = (byte)val;
        saveData[index+1] = (byte)(val >> 8);
    }

    private final void showMessage( String msg ) {
        message.I( msg );
        message.I( (StringBuffer)null );
        message.H( iZ - message.o() >> 1, 4 );
        if( !message.u() ) {
            D( message );
        }
    }

    private final void showMessage( String msg, int balls ) {
        showMessage( msg );
        message.I( balls );
    }

    private final void resumeGame() {
        setupCamera( !playerTurn );
        
        Z( (Painter)scene );
        cueSprite.A( cueBall.dZ, 45056, cueBall.jZ );
        
        if( playerTurn ) {
            rotateAim( readShort( 4 ) );
        }
        if( playerTurn ) {
            r = cueAngle;
        }
        Z( cueSprite );
        Z( playerOneInfo );

        if( gameType != GAME_PRACTICE ) {
            Z( playerTwoInfo );
        }

        updateTurnDisplay();
        if( playerTurn ) {
            zoomToCueBall();
        } else {
            resetAim();
        }
        inputLocked = true;
    }
    
    public final void startGame() {
        initGame();
        waitMillis( 400 );
        if( isDone() ) {
            setupTable();
            markNoSavedGame();
        } else {
            resumeGame();
        }
        showMenu( false, false );
        playLoop();
        writeSave();
        releaseResources();
        OI.I();
    }

    private final void ballSunk( boolean me ) {
        if( me ) {
            ++ballDiff;
            playerOneInfo.B();
        } else {
            --ballDiff;
            playerTwoInfo.B();
            layoutLabels();
        }
    }

    private final void layoutLabels() {
        if( gameType == GAME_EIGHT_BALL && !solids && !stripes ) {
            // below player one
            playerTwoInfo.H( 4, 4+playerOneInfo.zZ );
        } else {
            playerTwoInfo.H( iZ - playerTwoInfo.iZ - 4, 4 );
        }
    }

    private final void ballReturned( boolean me ) {
        if( me ) {
            playerOneInfo.I();
            --ballDiff;
        } else {
            playerTwoInfo.I();
            layoutLabels();
            ++ballDiff;
        }
    }

    private final Label createLabel( final String text )
    {
        final Label w = new Label( text );
        w.Z( 2 );
        return w;
    }

    public final boolean U()
    {
        if( super.U() ) {
            setupCamera( inHand );
            if( playerTwoInfo != null ) {
                layoutLabels();
            }
            if( !playerTurn && hintSprite != null ) {
                showHint( 32 );
            }
            if( menu != null && menu.u() ) {
                layoutMenu();
            }
            if( message != null && message.u() ) {
                message.H( iZ - message.o() >> 1, 0 );
            }
            return true;
        }
        return false;
    }

    // a tap on the table aims at the touched point before shooting
    private final void topSpinStep( char pq ) {
        if( playerTurn && XI != 0 ) {
            Vector3 v = touchToTable();

            int k = findFreeSpot( null, v.I, v.C );
            if( k != -1 ) {
                showMessage( "Ball ", k+1 );
            } else {
                message.v();
            }
            int ax = v.I - cueBall.dZ;
            int az = v.C - cueBall.jZ;
            int angle = Z( ax, az );
            int da = cueAngle - angle & 0x7fff;
            if( v.I < -2387968 || v.I > 2387968 ||
                    v.C < -3174400 || v.C > 3174400 ) {
                // outside the table, drag rotates the view
                while( j() && C( '\u0005' ) ) {
                    U();
                    h();
                    if( QI != 0 ) {
                        tiltCamera( -QI * 16 );
                        QI = 0;
                    }
                    if( PI != 0 ) {
                        r -= PI * 16;
                        focusCueBall();
                        PI = 0;
                    }
                }
                return;
            }
            if( (da < 14105 || da > 18655) && v.Z >= -32768 && v.Z < 98304
                    && C( ax, az ) > 262144 ) {
                cueAngle = 0;
                rotateAim( angle );
                r = cueAngle;
                if( inHand ) {
                    zoomToCueBall();
                } else {
                    focusCueBall();
                }
                if( Panel.Z ) {
                    return;
                }
                int time = OI.C();
                do {
                    if( !j() ) {
                        break;
                    }
                    U();
                    h();
                    if( !C( '\u0005' ) ) {
                        return;
                    }
                } while( OI.C() - time <= 200 );
            }
        }
        
        shoot( pq );
    }

    private final void setupCamera( boolean reset ) {
        if( reset ) {
            cameraDistance = 4194304;
        }

        // field of view by screen aspect
        final int aspect = zZ*32768/iZ;
        if( aspect <= 22937 ) {
            O( 21626 );
        } else if( aspect <= 24576 ) {
            O( 23592 );
        } else if( aspect <= 32768 ) {
            O( 21299 );
        } else {
            O( 19660 );
        }
        if( !reset ) {
            return;
        }
        
        if( aspect < 19660 ) {
            x = 1820;
        } else if( aspect < 24576 ) {
            x = 2457;
        } else if( aspect < 32768 ) {
            x = 2730;
        } else {
            x = 3094;
        }
        lookAt( 0, 45056, -1152000 );
    }

    private final void applyCameraRotation() {
        Matrix m = this;
        m.l();
        m.Q( x );
        m.R( r );
    }

    private final void addShadow( final Painter mesh )
    {
        Material np = Model.Z( "shadow" );
        if( np == null ) {
            final int[] cel = resources.I( 15 ).Z;
            int i = cel.length;
            while( --i >= 0 ) {
                cel[i] <<= 24;
            }
            Sprite shadow = new Sprite();
            shadow.I( "shadow", cel, 32, 32, true );
            np = Model.I( "shadow" );
            np.D = shadow;
        }
        SpriteFrame shadowModel = this.shadowModel;
        if( shadowModel == null ) {
            shadowModel = new SpriteFrame();
            this.shadowModel = shadowModel;
            shadowModel.I( 65536, np.Z, -36864, 0, 36864, -36864, 0, -36864,
                    36864, 0, -36864, 36864, 0, 36864 );
        }
        final Painter shadow = new Painter();
        shadow.ZZ = shadowModel;
        shadow.A( 0, -36864, 0 );
        mesh.Z( shadow );
    }

    // simulates the shot, returns its cost or Integer.MAX_VALUE if it fails
    private final int estimateShotCost( int ax, int az, int lim )
    {
        if( opponentLevel < 3 ) {
            return lim;
        }
        tableView.Z = true;
        boolean ok = gameType != GAME_NINE_BALL;
        int c = lim;
        int imp = lim + (lim >> 2) + 262144;
        if( imp > 6291456 ) {
            imp = 6291456;
        }
        int angle = cueAngleTo( cueBall, ax, az );
        int yd = M( angle );
        int xd = H( angle );
        cueBall.I( F( yd, imp ), 0, F( xd, imp ) );
        if( spinSide != 0 ) {
            spinX = F( spinSide*xd, imp >> 2 );
            spinY = F( spinSide*yd, imp >> 2 );
        } else if( spinVert != 0 ) {
            spinX = F( spinVert*yd, imp >> 2 );
            spinY = F( spinVert*xd, imp >> 2 );
        }

        boolean moving;
        do {
            tableView.I( 100 );
            moving = cueBall.C();
            if( cueBall.I() ) {//sunk
                c = Integer.MAX_VALUE;
            }
            cueBall.I = false;
            if( cueBall.G ) {
                applySpin();
                cueBall.G = false;
                for( int i = 0; i < MAX_BALL_COUNT; ++i ) {
                    if( balls[i].G ) {
                        balls[i].G = false;
                        if( !ok ) {
                            // first ball hit must be the lowest one
                            ok = true;
                            if( i != firstBall ) {
                                c = Integer.MAX_VALUE;
                            }
                        }
                    }
                }
            }
            for( int i = 0; i < MAX_BALL_COUNT; ++i ) {
                PoolTable oth = balls[i];
                if( oth.C() ) {
                    moving = true;
                    oth.I = false;
                    oth.G = false;
                    if( oth.I() && c != Integer.MAX_VALUE ) {
                        c >>= 1;
                        if( gameType == GAME_EIGHT_BALL ) {
                            if( i == EIGHT_BALL_ID ) {
                                c = 0;
                                int q = 0;
                                int w = 8;
                                if( solids ) {
                                    q = 10;
                                    w = 15;
                                }
                                for( int j = q; j < w; ++j ) {
                                    if( balls[j].DZ != null ) {
                                        c = Integer.MAX_VALUE;
                                        break;
                                    }
                                }
                            }
                        } else if( gameType == GAME_NINE_BALL && i == 8 ) {
                            c = 0;
                        }
                    }
                }
            }
        } while( moving && c != Integer.MAX_VALUE );

        restoreBalls();
        tableView.Z = false;
        return c;
    }

    private final void applySpin() {
        cueBall.Y.I( spinX, 0, spinY );
        spinSide = 0;
        spinVert = 0;
        spinX = 0;
        spinY = 0;
    }
    
    // runs one physics step of a shot, returns false when all balls rest
    private final boolean advanceTurn() {
        U();
        char pq = s();
        if( pq == '\u0005' && WI != 0 && menu.B != 0
                && menu.G( WI, XI ) ) {
            playClick();
            pq = '\u0006';
        }
        WI = 0;
        XI = 0;
        if( pq == '\u0006' || pq == '0' || pq == '\b' ) {
            showMenu( pq == '\b', playerTurn );
        }
        if( !j() ) {
            interrupted = true;
        }
        if( interrupted ) {
            return false;
        }
        tableView.I( sI );

        boolean timeInc = false;
        if( cueBall.I() ) {
            foul = true;
            showMessage( "Scratch" );
            if( playerTurn ) {
                D( "bad_shot_3" );
            } else {
                if( iZ > 176 ) {
                    showHint( 34 );
                }
                D( "ball_sunk" );
            }
        } else if( cueBall.G ) {
            applySpin();
            int c = 1;
            cueBall.G = false;
            for( int i = 0; i < MAX_BALL_COUNT; ++i ) {
                if( balls[i].G ) {
                    ++c;
                    balls[i].G = false;
                    if( gameType == GAME_NINE_BALL && !checked ) {
                        checked = true;
                        if( i != firstBall ) {
                            showMessage( "Low Ball Foul" );
                            D( "bad_shot_3" );
                            if( !playerTurn ) {
                                showHint( 34 );
                            }
                            appended = true;
                            foul = true;
                        }
                    }
                }
            }
            if( c <= 2 ) {
                if( cueBall.V > 1179648 ) {
                    Z( "ball2ball", 500 );
                }
            } else {
                D( "cue_break" );
            }
            timeInc = true;
        } else if( cueBall.I ) {
            applySpin();
            cueBall.I = false;
        }
        for( int i = 0; i < MAX_BALL_COUNT; ++i ) {
            PoolTable other = balls[i];
            if( other.G ) {
                other.G = false;
                // one collision sound per step
                if( !timeInc && other.V > 1179648 ) {
                    timeInc = true;
                    Z( "ball2ball", 500 );
                }
            } else if( other.I ) {
                other.I = false;
            }
            if( other.I() ) {
                D( "ball_sunk" );
                pocketedMask |= 1 << i;
                if( gameType == GAME_EIGHT_BALL ) {
                    if( i == EIGHT_BALL_ID ) {
                        eightSunk = true;
                        turnChange = true;
                        ballSunk( playerTurn );
                    } else if( breakShot ) {
                        turnChange = true;
                        ballSunk( i <= 7 );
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
                        } while( firstBall < 9 && !balls[firstBall].u() );
                    }
                    ballSunk( playerTurn );
                    turnChange = true;
                } else {
                    ballSunk( playerTurn );
                    turnChange = true;
                }
                if( !playerTurn && !foul && turnChange && iZ > 176 ) {
                    showHint( 33 );
                }
            }
        }
        g();
        P( 32 );
        return p;
    }

    private final boolean nextFrame() {
        if( !j() ) {
            interrupted = true;
            return false;
        }
        U();
        h();
        return true;
    }

    // the first ball pocketed decides who plays solids and stripes
    private final void assignGroups( boolean so ) {
        turnChange = true;
        ballDiff = 0;
        playerOneInfo.I( 0 );
        playerTwoInfo.I( 0 );
        stripes = so;
        solids = !so;
        if( solids ) {
            playerOneInfo.I( "Solids " );
            playerTwoInfo.I( "Stripes " );
        } else {
            playerOneInfo.I( "Stripes " );
            playerTwoInfo.I( "Solids " );
        }
        layoutLabels();
        for( int i = 0; i < MAX_BALL_COUNT; i++ ) {
            if( !balls[i].u() ) {
                if( i <= 7 ) {
                    ballSunk( solids );
                } else {
                    ballSunk( stripes );
                }
            }
        }
        if( playerTurn ) {
            playerOneInfo.T( 32768 );
        } else {
            playerTwoInfo.T( 32768 );
        }
    }

    private final void showSplash() {
        // tile the background
        int shift = 128 - (iZ & 127) >> 1;
        for( int y = 0; y < zZ; y += 128 ) {
            for( int x = -shift; x < iZ; x += 128 ) {
                Painter table = new Painter();
                table.I( resources, 16 );
                table.H( x, y );
                Z( table );
            }
        }

        Painter logo = new Painter();
        logo.I( resources, 17 );
        B( logo );
        g();
        if( U() ) {
            g();
        }
        w();
        resources.I( 16, 17 );
    }

    // keeps the last five results
    private final void recordResult( boolean who ) {
        for( int k = 8; k > 0; k -= 2 ) {
            writeShort( 37+k, readShort( 37+k-2 ) );
            writeShort( 37+k+1, readShort( 37+k+1-2 ) );
        }
        int r = opponentLevel;
        if( who ) {
            r |= 8;
        }
        writeShort( 37, playerOneInfo.C()<<8 | playerTwoInfo.C() );
        writeShort( 38, r );
    }

    private final void showResults( boolean who ) {
        Painter bio = new Painter();
        bio.X( -2 );
        bio.U( -2143272832 );
        bio.S( Label.Z().I( "15\t15\t- $5,000" ), 0 );
        if( who ) {
            bio.J( "You Win!" );
        } else {
            bio.J( "You Lose" );
        }

        StringBuffer bn = new StringBuffer();
        for( int i = 0; i < 5; ++i ) {
            int data = readShort( 37+(i<<1) );
            if( data == 0 ) {
                bio.F( "--\t--\t--" );
            } else {
                int data2 = readShort( 37+(i<<1)+1 );
                bn.setLength( 0 );
                bn.append( String.valueOf( data >> 8 ) );
                bn.append( '\t' );
                bn.append( String.valueOf( data & 0xff ) );
                bn.append( '\t' );
                if( (data2&0x08) == 0 ) {
                    bn.append( "-  $" );
                } else {
                    bn.append( "+ $" );
                }
                int level = data2&0x07;
                if( level == 0 ) {
                    bn.append( "100" );
                } else if( level == 1 ) {
                    bn.append( "500" );
                } else if( level == 2 ) {
                    bn.append( "1,000" );
                } else {
                    bn.append( "5,000" );
                }
                bio.F( bn.toString() );
            }
        }
        B( bio );

        while( j() && !U() && !confirmPressed() ) {
            h();
        }

        bio.v();
        bio.w();
    }

    private final void updateTurnDisplay() {
        message.v();

        if( playerTurn ) {
            playerOneInfo.T( 32768 );
            playerTwoInfo.T( 16384 );
            hintSprite.v();
            layoutMenu();
        } else {
            hideMenu();
            playerOneInfo.T( 16384 );
            playerTwoInfo.T( 32768 );

            if( !hintSprite.u() ) {
                if( ballDiff - prevBallDiff > 0 ) {
                    showHint( 34 );
                } else {
                    showHint( 32 );
                }
                prevBallDiff = ballDiff;
            } else if( OI.C() - lastHintTime > 500 ) {
                showHint( 32 );
            }
        }
        if( gameType == GAME_EIGHT_BALL && !solids && !stripes ) {
            playerOneInfo.T( 16384 );
            playerTwoInfo.T( 16384 );
        }
    }

    private final void enterUnlockKey() {
        hintSprite.v();
        Painter bi = new Painter();
        bi.U( -2143272832 );
        int temple = 6;//key length
        bi.S( Label.Z().I( "gamehouse.example/pool/m" ), 0 );
        bi.J( "Buy key to unlock" );
        bi.J( "gamehouse.example/pool/m" );
        Label icon = bi.C( "Enter key: ", temple+1 );
        B( bi );
        
        StringBuffer dubai = new StringBuffer( "_" );
        icon.I( dubai );
        int dj = 0;//cursor

        if( Panel.Z ) {
            int offsetY = bi.zZ + 16;
            bi.zZ = offsetY + 128;
            int width = bi.iZ;
            final int buttonX = (width >> 1) - 4;
            new Painter( bi, resources, 20, buttonX, offsetY+8 );
            new Painter( bi, resources, 21, buttonX, offsetY+128-24 );
            offsetY += 54;
            new Painter( bi, resources, 26, buttonX, offsetY );
            new Painter( bi, resources, 19, 16, offsetY );
            new Painter( bi, resources, 18, width - 16 - 8, offsetY );
        }

        while( j() && !U() ) {
            char key = s();
            if( key == '\u0005' && WI != 0 && Panel.Z ) {
                key = '\0';
                for( Painter b = bi.BZ; b != null; b = b.FZ ) {
                    int fid = b.KZ;
                    if( fid != -1 && b.J( WI, XI, 16 ) ) {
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
                WI = 0;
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
                icon.I( dubai );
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
                icon.I( dubai );
            }
            g();
            P( 64 );
        }

        bi.v();
        bi.w();
        
        if( dubai.length() > 1 && isUnlocked() ) {
            Painter nui = new Painter();
            nui.U( -2143272832 );
            nui.iZ = Label.Z().I( "support@gamehouse.example" );
            nui.J( "Key not recognized" );
            nui.J( "Please contact" );
            nui.J( "support@gamehouse.example" );
            B( nui );
            g();
            while( j() && !U() ) {
                char key = s();
                if( key == '\u0005' || key == '\u0006' || key == '\n' ) {
                    break;
                }
                P( 64 );
            }
            F( nui );
            nui.w();
        }
    }

    private final void waitMillis( int delay ) {
        WI = 0;
        XI = 0;
        do {
            P( 64 );
            delay -= sI;
        } while( !confirmPressed() && delay > 0 && j() && !U() );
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
            scene.U( -16777216 );
        } else {
            scene.U( 0 );
        }
        focusCueBall();
    }
}
